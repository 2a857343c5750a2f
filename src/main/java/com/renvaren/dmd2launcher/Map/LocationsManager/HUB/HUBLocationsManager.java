/*
 * Shows an overlay dialog listing public HUB locations from the locations manager, lets the user
 * filter, sort, search and inspect them, and hands the chosen one to navigation, the trip planner,
 * a phone call, sharing, editing or deletion. show inflates the layout once and wires every
 * button, then loadLocationList copies the source list into allLocations, and applySavedFilters
 * rebuilds locationsLoaded from it using four saved filter sets, the search text and the saved
 * sort index. That same locationsLoaded object backs the ListView adapter. A row is selected by
 * touch or by performItemClick from the delete, filter, pending-selection and marker paths, which
 * fills the details panel, loads the image and moves the map. Filter and sort choices persist in
 * SharedPreferences, while selection, panel and minimize state live in fields until closeBox drops
 * the view and adapter.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.HUB;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Dialogs.types.grid_selection;
import com.renvaren.dmd2launcher.Dialogs.types.grid_selection.GridItem;
import com.renvaren.dmd2launcher.Dialogs.types.tag_selection;
import com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI.PoiInterface;
import com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations.LocationSaveEdit;
import com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations.LocationsListAdapter;
import com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations.MyLocationIcons;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;

public class HUBLocationsManager {
    /**
     * All filter and sort choices below are stored in this one private preferences file, read back
     * by applySavedFilters on every rebuild and by each filter dialog to preselect its current
     * choices.
     */
    private static final String PREFS_NAME = "com.renvaren.dmd2launcher_preferences";

    /**
     * String-set key of the selected categories; an absent or empty set means the category filter
     * is off. The ground, vehicle and crowded keys below follow the same rule.
     */
    private static final String PREF_MY_LOC_CAT_FILTER = "hub_locations_cat_filter";
    private static final String PREF_MY_LOC_GROUND_FILTER = "hub_locations_ground_filter";
    private static final String PREF_MY_LOC_VEHICLE_FILTER = "hub_locations_vehicle_filter";
    private static final String PREF_MY_LOC_CROWDED_FILTER = "hub_locations_crowded_filter";
    /**
     * Int key holding the sort index used by applyFilter; the sort dialog writes positions 0 to 4
     * of its label array, and a missing value reads as 0, nearest first.
     */
    private static final String PREF_MY_LOC_FILTER = "hub_locations_filter";

    /**
     * Tolerance in degrees, applied separately to latitude and longitude when matching a point to
     * a list row. Example: target 41.1500 and row 41.1507 differ by 0.0007, under 0.001, so they
     * match; 0.001 degrees of latitude is about 111 m.
     */
    private static final double SELECT_MATCH_TOLERANCE = 0.001;

    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private final PoiInterface callingInterface;

    private View inflatedView;

    /**
     * Unfiltered copy of the last loaded list; filters never remove from it, only the delete path
     * does.
     */
    private List<EntityLocations> allLocations;
    /**
     * Filtered and sorted rows. This exact list object is handed to the adapter, so every rebuild
     * changes it in place with clear, add and sort; assigning a new list to this field would leave
     * the adapter showing the old one.
     */
    private List<EntityLocations> locationsLoaded;

    private LocationsListAdapter locationsListAdapter;
    private ListView LocationsList;

    private AppCompatTextView button_1_text;

    private ConstraintLayout dialogBox;

    private TextWatcher placeInputWatcher;
    /**
     * Search text, already trimmed and lowercased by the watcher, matched against title and
     * address; empty means no search filter.
     */
    private String placeFilterText = "";

    private MaterialSwitch show_line;

    private AppCompatTextView description;
    private AppCompatImageView location_image;

    private AppCompatTextView location_tags;
    private AppCompatTextView location_tags2;
    private AppCompatTextView location_tags3;
    private AppCompatTextView location_tags4;

    /**
     * Whether button_2 asks the caller to reopen the parent dialog; it also decides whether the
     * portrait details panel starts hidden on the first load.
     */
    private boolean returnToRootDialog = false;
    private Handler delayedBoxTransparency = null;

    /**
     * Open delete confirmation, kept so its callback can close it before acting.
     */
    private DMDDialog confirmLocationDelete = null;
    /**
     * Set once a programmatic selection has run after a load; until then row clicks do not toggle
     * the portrait details panel, so automatic first selections leave the panel as it was set.
     */
    private boolean firstTrackClicked = false;
    /**
     * Row index of the last click, used to pick a neighbour after delete and to re-click the row
     * in notifyChanges.
     */
    private int selectedPosition = 0;

    /**
     * Pending selection from showAndSelectLocation; it stays set until a posted selection
     * succeeds, so a load that lacks the point keeps it for the next load.
     */
    private boolean pendingSelect = false;
    private double pendingSelectLat = 0.0d;
    private double pendingSelectLon = 0.0d;

    private AppCompatTextView instructions;
    private ConstraintLayout hide_show_all, order_down, order_up, vehicleType, user_tags, edit_button, button_1, button_2, share_button, delete_button2, widget_details_box, dialog_back, list_options_box;
    private Space left_space;
    private AppCompatImageView user_tags_icon, minimize;
    private ConstraintLayout dialog_content;

    /**
     * Portrait-only state of the details panel, also consulted when leaving minimized mode to
     * decide whether to show the panel again.
     */
    private boolean showOptions = false;

    /**
     * Row shown in the details panel and used by navigate, call, share, edit and delete; cleared
     * when deleted or when the filtered list becomes empty.
     */
    private EntityLocations selectedLocation = null;
    /**
     * True while the dialog is shrunk by toggleMinimize; row clicks then leave the details panel
     * alone.
     */
    boolean minimized = false;

    /**
     * Editor reused by long press through getLocationEdit; startEdit replaces it with a new one
     * each time.
     */
    private LocationSaveEdit locationSaveEdit;

    /**
     * Only stores the collaborators; no view exists until show is called.
     */
    public HUBLocationsManager(MapInstance mapInstance,ViewGroup toAttachBoxes,PoiInterface callingInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.callingInterface = callingInterface;
    }

    /**
     * Reuses the inflated view when present, so listeners are wired once per inflation. Every call
     * reloads the list from the HUB source, updates the first button label for the trip-planner
     * state, re-attaches the view and fades the box in. selectedIndex and animateWhenAdded only
     * matter on the first load after inflation, where they drive the marker-based preselection.
     */
    public void show(int selectedIndex, boolean needsToReturn, boolean animateWhenAdded) {
        returnToRootDialog = needsToReturn;

        // Inflation and listener wiring happen only here; closeBox nulls inflatedView so the next
        // show starts from a fresh layout.
        if (inflatedView == null) {
            LayoutInflater inflater = mapInstance.getLayoutInflater();
            inflatedView = inflater.inflate(R.layout.map_my_locations_root, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);

            AppCompatTextView title = inflatedView.findViewById(R.id.dialog_title);
            title.setText(mapInstance.getContext().getString(R.string.location_manager_hub_dialog_title));

            ConstraintLayout buttonsDown2 = inflatedView.findViewById(R.id.buttons_down2);
            buttonsDown2.setVisibility(View.GONE);

            AppCompatEditText placeInput = inflatedView.findViewById(R.id.place_input);
            if (placeInput != null) {
                placeInput.setVisibility(View.VISIBLE);

                // The watcher object survives closeBox and is attached to each newly inflated
                // input box.
                if (placeInputWatcher == null) {
                    placeInputWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            //Do nothing
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Stores the normalized query and rebuilds with lastClicked false, so
                            // typing refilters without posting a click on the first row.
                            placeFilterText = s == null ? "" : s.toString().trim().toLowerCase();
                            applySavedFilters(false);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            //Do nothing
                        }
                    };
                }
                placeInput.addTextChangedListener(placeInputWatcher);
            }

            show_line = inflatedView.findViewById(R.id.show_line);
            // The line switch is hidden and disabled for HUB entries, yet row clicks still set its
            // checked state.
            show_line.setVisibility(View.INVISIBLE);
            show_line.setEnabled(false);

            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);

            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
            left_space = inflatedView.findViewById(R.id.left_space);

            order_down = inflatedView.findViewById(R.id.order_down);
            order_up = inflatedView.findViewById(R.id.order_up);
            vehicleType = inflatedView.findViewById(R.id.vehicleType);
            user_tags = inflatedView.findViewById(R.id.user_tags);
            user_tags_icon = inflatedView.findViewById(R.id.user_tags_icon);
            edit_button = inflatedView.findViewById(R.id.edit_button);
            instructions = inflatedView.findViewById(R.id.instructions);

            instructions.setText(mapInstance.getContext().getString(R.string.location_manager_hub_no_locations));

            hide_show_all = inflatedView.findViewById(R.id.hide_show_all);
            list_options_box = inflatedView.findViewById(R.id.list_options_box);

            // Each button runs its press animation first; the callback then posts the action to
            // the main thread handler, so dialogs open after the animation and on the UI thread.
            hide_show_all.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::filterSortDialog),hide_show_all));
            order_down.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::filterCatDialog),order_down));
            order_up.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::filterFloorType),order_up));
            vehicleType.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::filterVehicleType),vehicleType));

            // The user_tags button serves as the crowd-level filter, so it gets the crowd icon,
            // scaled to 65 percent.
            user_tags_icon.setImageResource(R.drawable.global_button_icon_filter_crowd);
            user_tags_icon.setScaleX(.65f);
            user_tags_icon.setScaleY(.65f);

            user_tags.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::filterCrowdedLevel),user_tags));
            edit_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::startEdit),edit_button));

            minimize = inflatedView.findViewById(R.id.minimize);
            minimize.setOnClickListener((view1 -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::toggleMinimize),minimize)));

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_1_text = inflatedView.findViewById(R.id.button_1_text);
            button_2 = inflatedView.findViewById(R.id.button_2);

            // Navigate button: highlights itself against button_2, choosing left/right drawables
            // in landscape or top/bottom in portrait, then acts after the press animation.
            button_1.setOnClickListener((view1 -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }

                Animate.buttonPressCallback(() -> {
                    // The dialog is closed first and selectedLocation is read into a local right
                    // after, so the planner or navigation step works on that one row; with nothing
                    // selected a toast is shown instead.
                    callingInterface.closeMyLocation(false);

                    EntityLocations selected = selectedLocation;
                    if (selected != null) {
                        // If the trip planner is active, add to planner;
                        // else use regular NavigateChoiceDialog.
                        if (mapInstance.getTripPlannerState()) {
                            // With the trip planner active the point and title become a new
                            // planner point; otherwise NavigateChoiceDialog opens at the same
                            // coordinates.
                            mapInstance.getTripPlannerManager().addNewPlannerPoint(
                                    new GeoPoint(selected.getLatitude(), selected.getLongitude()),
                                    selected.getTitle()
                            );

                        } else {
                            new NavigateChoiceDialog(mapInstance, new GeoPoint(selected.getLatitude(), selected.getLongitude()));
                        }

                    } else {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_location_selected), Toast.LENGTH_SHORT).show();
                    }
                },button_1);
            }));

            // Close button: mirror of the highlight swap above, then closeMyLocation receives
            // returnToRootDialog so the caller can reopen the parent dialog.
            button_2.setOnClickListener((view1 -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }


                Animate.buttonPressCallback(() -> callingInterface.closeMyLocation(returnToRootDialog),button_2);
            }));


            LocationsList = inflatedView.findViewById(R.id.appsGrid);

            description = inflatedView.findViewById(R.id.description_input);
            description.setMaxLines(5);
            location_image = inflatedView.findViewById(R.id.location_image);
            location_tags = inflatedView.findViewById(R.id.location_tags);
            location_tags2 = inflatedView.findViewById(R.id.location_tags2);
            location_tags3 = inflatedView.findViewById(R.id.location_tags3);
            location_tags4 = inflatedView.findViewById(R.id.location_tags4);

            // The phone tag doubles as a call button; without a selection the click does nothing,
            // not even the press animation.
            location_tags2.setOnClickListener(v -> {

                if (selectedLocation != null) {

                    Animate.buttonPressCallback(() -> {
                        try {
                            String phone = selectedLocation.getPhone();
                            if (phone != null) {
                                phone = phone.trim();
                            }

                            // A null or blank number does nothing.
                            if (phone != null && !phone.isEmpty()) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + phone));

                                try {
                                    // ACTION_CALL dials directly and needs CALL_PHONE; without the
                                    // permission ACTION_DIAL opens the dialer with the number
                                    // filled in for the user to confirm.
                                    if (ContextCompat.checkSelfPermission(mapInstance.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                        mapInstance.getContext().startActivity(callIntent);
                                    } else {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                        dialIntent.setData(Uri.parse("tel:" + phone));
                                        mapInstance.getContext().startActivity(dialIntent);
                                    }
                                } catch (Throwable t) {
                                    // Any failure starting the call falls back to the dialer; a
                                    // failure there is swallowed by the outer catch.
                                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                    dialIntent.setData(Uri.parse("tel:" + phone));
                                    mapInstance.getContext().startActivity(dialIntent);
                                }
                            }
                        } catch (Throwable t) {
                            // Ignore
                        }
                    },location_tags2);
                }
            });

            share_button = inflatedView.findViewById(R.id.share_button);
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::shareLocation),share_button));

            delete_button2 = inflatedView.findViewById(R.id.delete_button2);
            // Delete asks for confirmation first; nothing happens without a selection.
            delete_button2.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (selectedLocation != null) {
                    dialogOutput outAction = outsideOption -> {
                        // The callback runs for either button, so it first closes and forgets the
                        // confirmation dialog.
                        if (confirmLocationDelete != null) {
                            confirmLocationDelete.close();
                            confirmLocationDelete = null;
                        }

                        String yesOption = mapInstance.getContext().getString(R.string.yes);
                        // Only the yes label confirms; it is compared with the same string
                        // resource passed as the first button text.
                        if (outsideOption.equals(yesOption)) {
                            // Removes the record through the my-locations manager, then drops the
                            // same object from both local lists, since any later filter rebuild
                            // copies from allLocations.
                            mapInstance.getLocationsManager().getMyLocationsManager().deleteMyLocation(selectedLocation);

                            // The row above the deleted one is reselected. Example: deleting row 3
                            // clicks row 2 of the updated list; deleting row 0 gives -1 and falls
                            // to the branch below.
                            int currentPosition = selectedPosition - 1;

                            locationsLoaded.remove(selectedLocation);
                            allLocations.remove(selectedLocation);
                            selectedLocation = null;

                            LocationsListAdapter adapter = locationsListAdapter;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            if (currentPosition >= 0) {
                                LocationsList.performItemClick(
                                        LocationsList.getAdapter().getView(currentPosition, null, null),
                                        currentPosition,
                                        LocationsList.getItemIdAtPosition(currentPosition)
                                );
                            } else {
                                // With no row above, row 0 is clicked only when the ListView still
                                // shows more than one child view.
                                if (LocationsList.getChildCount() > 1) {
                                    LocationsList.performItemClick(
                                            LocationsList.getAdapter().getView(0, null, null),
                                            0,
                                            0
                                    );
                                }
                            }
                        }
                    };

                    DMDDialog popup = mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                            outAction,
                            mapInstance.getContext().getResources().getString(R.string.location_manager_my_locations_delete_confirm_title),
                            mapInstance.getContext().getResources().getString(R.string.location_manager_my_locations_delete_confirm_message),
                            mapInstance.getContext().getResources().getString(R.string.yes),
                            mapInstance.getContext().getResources().getString(R.string.cancel),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.location_notification_icon),
                            true
                    );

                    // Stored after creation so the callback, which runs later, can close it.
                    confirmLocationDelete = popup;
                }
            }),delete_button2));
        }

        // Kept invisible until the posted fade-in, so the box does not flash before its first
        // layout.
        dialogBox.setVisibility(View.INVISIBLE);

        // Hides the empty-list message when the source has entries; applySavedFilters shows it
        // again if filters leave no rows.
        if(!mapInstance.getLocationsManager().getHubPublicLocations().getHUBLocations().isEmpty()) {
            instructions.setVisibility(View.INVISIBLE);
        }

        // The HUB list is re-read on every show, so changes in the source appear on reopening.
        loadLocationList(mapInstance.getLocationsManager().getHubPublicLocations().getHUBLocations(), selectedIndex, animateWhenAdded);

        // The label follows the trip-planner state at show time and is not updated while the
        // dialog stays open.
        if (button_1_text != null) {
            if (mapInstance.getTripPlannerState()) {
                button_1_text.setText(mapInstance.getContext().getString(R.string.location_manager_my_locations_add_to_planner));
            } else {
                button_1_text.setText(mapInstance.getContext().getString(R.string.map_long_press_point_navigate));
            }
        }

        // Removing before adding avoids adding a view that already has a parent, and puts the
        // dialog last among the container's children so it draws over them.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);

        // Posted so the animation starts after the view has been attached and laid out.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);

            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Opens the dialog with a pending selection.
     *
     * @param latLong - If provided, will open the dialog and select the location that matches
     *                  these latitude/longitude after the list is loaded.
     */
    public void showAndSelectLocation(GeoPoint latLong) {
        // A null point adds no new request, but any earlier pending request is still retried
        // below.
        if (latLong != null) {
            pendingSelectLat = latLong.getLatitude();
            pendingSelectLon = latLong.getLongitude();
            pendingSelect = true;
        }

        // Shows the dialog only if it is not already inflated, with return-to-root on and no
        // marker animation; an open dialog keeps its current list.
        if (inflatedView == null) {
            show(0, true, false);
        }

        // If the list is already loaded this selects now; otherwise the load path retries once the
        // adapter exists.
        trySelectPendingLocation();
    }

    /**
     * Copies the given list into allLocations, so later changes to the caller's list do not reach
     * the dialog until the next load. The adapter and the list listeners are created only on the
     * first load after construction or closeBox. Later loads refresh the rows and retry a pending
     * selection.
     */
    private void loadLocationList(List<EntityLocations> list,int selectedIndex , boolean animateWhenAdded) {
        allLocations = list != null ? new ArrayList<>(list) : new ArrayList<>();
        if (locationsLoaded == null) {
            locationsLoaded = new ArrayList<>();
        }
        locationsLoaded.clear();
        locationsLoaded.addAll(allLocations);

        try {
            // On the first load the filters and sort run before the adapter exists; their posted
            // first-row click runs later, after setAdapter below. Any failure here is swallowed.
            applySavedFilters(true);
        } catch (Throwable ignored){}

        // Reset before the posted row-0 click from applySavedFilters runs, so that automatic click
        // does not toggle the details panel; the posted code sets it true afterwards.
        firstTrackClicked = false;

        // Only the first load after construction or closeBox creates the adapter and the list
        // listeners.
        if (locationsListAdapter == null) {
            locationsListAdapter = new LocationsListAdapter(mapInstance.getContext(), R.layout.list_line_icon_icon_text_text, locationsLoaded, mapInstance,true);
            LocationsList.setAdapter(locationsListAdapter);

            // Row click: manages the portrait details panel, then fills every detail field from
            // the clicked row and moves the map to it. Programmatic selections arrive here through
            // performItemClick too.
            LocationsList.setOnItemClickListener((parent, view, position, id) -> {

                // Panel logic applies only in portrait, when not minimized, after a first
                // programmatic selection and with a previous selection. Clicking the same object
                // again toggles the panel; clicking a different row forces it open.
                if (selectedLocation != null && locationsListAdapter != null && !minimized && !mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape) && firstTrackClicked) {
                    // Second click on the same location -> toggle options panel
                    if (selectedLocation != null && selectedLocation == locationsListAdapter.getItem(position)) {
                        toggleOptions();
                    } else {
                        setOptions(true);
                    }
                }

                // The selection is replaced only after the panel check, since that check compares
                // against the previous selection.
                EntityLocations waypoint = (EntityLocations) parent.getItemAtPosition(position);
                selectedLocation = waypoint;
                selectedPosition = position;

                EntityLocations selected = selectedLocation;
                if (selected != null) {


                    String desc = selected.getDescription();
                    if (desc == null) {
                        desc = "";
                    }

                    // Strip HTML tags
                    String plain = HtmlCompat.fromHtml(desc, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();

                    // Remove blank lines without removing the newlines that separate lines
                    plain = plain.replace("\r\n", "\n").replace("\r", "\n");
                    // Rebuilds the description line by line, trimming each and dropping blank
                    // ones. Example: text "A\n\n  B  \n" becomes "A\nB".
                    StringBuilder cleaned = new StringBuilder();
                    for (String line : plain.split("\n")) {
                        if (line == null) {
                            continue;
                        }
                        String trimmed = line.trim();
                        if (trimmed.isEmpty()) {
                            continue;
                        }
                        if (cleaned.length() > 0) {
                            cleaned.append("\n");
                        }
                        cleaned.append(trimmed);
                    }

                    String resultDescription = cleaned.toString().trim();
                    description.setText(resultDescription);

                    // Each of the four tags shows its field only when non-null and non-empty, else
                    // collapses with GONE: category, phone, ground, then user tags.
                    if (selected.getCategory() != null && !selected.getCategory().isEmpty()) {
                        location_tags.setVisibility(View.VISIBLE);
                        location_tags.setText(selected.getCategory());
                    } else {
                        location_tags.setVisibility(View.GONE);
                    }

                    if (selected.getPhone() != null && !selected.getPhone().isEmpty()) {
                        location_tags2.setVisibility(View.VISIBLE);
                        location_tags2.setText(selected.getPhone());
                    } else {
                        location_tags2.setVisibility(View.GONE);
                    }

                    if (selected.getGround() != null && !selected.getGround().isEmpty()) {
                        location_tags3.setVisibility(View.VISIBLE);
                        location_tags3.setText(selected.getGround());
                    } else {
                        location_tags3.setVisibility(View.GONE);
                    }

                    if (selected.getTags() != null && !selected.getTags().isEmpty()) {
                        location_tags4.setVisibility(View.VISIBLE);
                        location_tags4.setText(selected.getTags());
                    } else {
                        location_tags4.setVisibility(View.GONE);
                    }

                    // The first category decides the placeholder icon
                    String first = "";
                    // Categories may be comma-separated: "Cave, Peak" gives "Cave". A null
                    // category leaves the empty string, which is passed to MyLocationIcons.getIcon
                    // as is.
                    try {
                        String cats = selected.getCategory();
                        if (cats != null) {
                            String[] parts = cats.split(",");
                            if (parts.length > 0 && parts[0] != null) {
                                first = parts[0].trim();
                            }
                        }
                    } catch (Throwable ignored) {}

                    int placeholderRes = MyLocationIcons.getIcon(first);

                    String img = selected.getImage1_url();
                    if (img != null) {
                        img = img.trim();
                    }

                    // Without an image URL the tag is cleared, which also makes any download still
                    // running for a previous row discard its result.
                    if (img == null || img.isEmpty()) {
                        location_image.setTag(null);
                        location_image.setImageResource(placeholderRes);
                    } else {
                        // Values not starting with "http" are treated as paths on a fixed host and
                        // get that prefix; "https" URLs pass unchanged because they also start
                        // with "http".
                        if (!img.startsWith("http")) {
                            img = "https://media.example" + img;
                        }

                        loadLocationImageFromUrl(img, location_image, placeholderRes);
                    }

                    // Centers the map on the row through the animator on every selection.
                    mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(selectedLocation.getLatitude(),selectedLocation.getLongitude()), false);

                    if (!minimized && firstTrackClicked) {
                        setBoxVisibility(false);
                    }

                    // Mirrors the row's line flag into the hidden switch.
                    show_line.setChecked(selected.getShowLineOnMap());
                }
            });

            // Long press opens the title step of the edit chain for that row through the shared
            // editor, whether or not it is selected; returning true keeps a normal click from
            // following.
            LocationsList.setOnItemLongClickListener((parent, view, position, id) -> {
                Object item = parent.getItemAtPosition(position);
                if (item != null) {
                    getLocationEdit().startChainTitle((EntityLocations) item, false, false);
                }

                return true;
            });

            // Posted with zero delay so it runs after the list has been attached, then sets the
            // initial portrait panel state: shown for a direct open, hidden when the dialog should
            // return to its parent. Landscape leaves the panel alone.
            inflatedView.postDelayed(() -> {
                if (!locationsLoaded.isEmpty()) {
                    if(!returnToRootDialog) {
                        if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            setOptions(true);
                        }
                    } else {
                        if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            setOptions(false);
                        }
                    }
                }

                // With animateWhenAdded, the marker at selectedIndex in the my-locations map layer
                // gives the point to preselect; the index must lie inside that layer's item list.
                if (locationsLoaded != null && !locationsLoaded.isEmpty() && animateWhenAdded) {
                    if (mapInstance.getLocationsManager().getMyLocationsManager().getMyLocationsOnMapItems() != null && !mapInstance.getLocationsManager().getMyLocationsManager().getMyLocationsOnMapItems().getItemList().isEmpty()) {
                        if (mapInstance.getLocationsManager().getMyLocationsManager().getMyLocationsOnMapItems().getItemList().size() > selectedIndex) {
                            MarkerInterface markerItem = mapInstance.getLocationsManager().getMyLocationsManager().getMyLocationsOnMapItems().getItemList().get(selectedIndex);

                            int matchIndex = -1;
                            // The first loaded row within tolerance of the marker on both axes
                            // wins, and the loop stops at it.
                            for (EntityLocations candidate : locationsLoaded) {
                                if (Math.abs(candidate.getLatitude() - markerItem.getPoint().getLatitude()) < SELECT_MATCH_TOLERANCE
                                        && Math.abs(candidate.getLongitude() - markerItem.getPoint().getLongitude()) < SELECT_MATCH_TOLERANCE) {
                                    matchIndex = locationsLoaded.indexOf(candidate);
                                    break;
                                }
                            }

                            if (matchIndex >= 0) {
                                LocationsList.requestFocusFromTouch();

                                LocationsList.performItemClick(
                                        LocationsList.getAdapter().getView(matchIndex, null, null),
                                        matchIndex,
                                        LocationsList.getItemIdAtPosition(matchIndex)
                                );

                                // The click fills the details; checking and scrolling then mark
                                // and reveal the row, using the index itself as the pixel offset
                                // from the top.
                                LocationsList.getAdapter().getView(matchIndex, null, null).setActivated(true);
                                LocationsList.setItemChecked(matchIndex, true);
                                LocationsList.setSelectionFromTop(matchIndex, matchIndex);
                            }
                        }
                    }
                }

                // Also apply a pending selection
                trySelectPendingLocation();

            },0);
        } else {
            locationsListAdapter.notifyDataSetChanged();

            // If we already have an adapter and a pending selection, apply it now.
            trySelectPendingLocation();
        }
    }

    /**
     * If {@code pendingSelect} is set, attempts to select the location matching the stored
     * latitude/longitude based on {@code locationsLoaded}.
     */
    private void trySelectPendingLocation() {
        if (!pendingSelect) {
            return;
        }

        if (LocationsList == null || LocationsList.getAdapter() == null) {
            return;
        }

        if (locationsLoaded == null || locationsLoaded.isEmpty()) {
            return;
        }

        // The index is found now, but the click is posted so it runs after pending layout; every
        // check repeats inside because the list or the flag may change before it runs.
        final int matchIndex = findLocationIndexByLatLon(pendingSelectLat, pendingSelectLon);
        if (matchIndex < 0) {
            return;
        }

        LocationsList.post(() -> {
            if (!pendingSelect) {
                return;
            }

            if (LocationsList == null || LocationsList.getAdapter() == null) {
                return;
            }

            // Guards against the list having shrunk below the index in the meantime.
            if (LocationsList.getAdapter().getCount() <= matchIndex) {
                return;
            }

            LocationsList.requestFocusFromTouch();

            LocationsList.performItemClick(
                    LocationsList.getAdapter().getView(matchIndex, null, null),
                    matchIndex,
                    LocationsList.getItemIdAtPosition(matchIndex)
            );

            LocationsList.getAdapter().getView(matchIndex, null, null).setActivated(true);
            LocationsList.setItemChecked(matchIndex, true);
            LocationsList.setSelectionFromTop(matchIndex, matchIndex);

            // Marks that a programmatic selection has happened, so later user clicks on the same
            // row toggle the details panel.
            firstTrackClicked = true;

            // Cleared only after a successful selection.
            pendingSelect = false;
        });
    }

    /**
     * Returns the first row of locationsLoaded within SELECT_MATCH_TOLERANCE on both coordinates,
     * or -1; null entries are skipped. Positions refer to the filtered, sorted list the adapter
     * shows.
     */
    private int findLocationIndexByLatLon(double latitude, double longitude) {
        if (locationsLoaded == null || locationsLoaded.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < locationsLoaded.size(); i++) {
            EntityLocations loc = locationsLoaded.get(i);
            if (loc != null
                    && Math.abs(loc.getLatitude() - latitude) < SELECT_MATCH_TOLERANCE
                    && Math.abs(loc.getLongitude() - longitude) < SELECT_MATCH_TOLERANCE) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Flips the portrait details panel and resizes the list: its vertical weight is 38 with the
     * panel shown and 90 without. In landscape nothing changes, including showOptions.
     */
    public void toggleOptions() {
        if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            if (showOptions) {
                // If visible, hide the widget_details_box and restore the dialog_content constraints
                showOptions = false;
                widget_details_box.setVisibility(View.GONE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid, 90f);
                constraintSet.applyTo(dialog_content);
            } else {
                // If hidden, show the widget_details_box and update the dialog_content constraints
                showOptions = true;
                widget_details_box.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid, 38f);
                constraintSet.applyTo(dialog_content);
            }
        }
    }

    /**
     * Same layout switch as toggleOptions but to a fixed state, so repeating a call leaves the
     * same layout.
     */
    public void setOptions(boolean on) {
        if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            if (!on) {
                showOptions = false;
                widget_details_box.setVisibility(View.GONE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid, 90f);
                constraintSet.applyTo(dialog_content);
            } else {
                showOptions = true;
                widget_details_box.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid, 38f);
                constraintSet.applyTo(dialog_content);
            }
        }
    }

    /**
     * Shares the selected row as plain text through the system chooser; nothing happens without a
     * selection.
     */
    private void shareLocation() {
        EntityLocations selected = selectedLocation;
        if (selected != null) {
            String LAT = String.valueOf(selected.getLatitude());
            String LONG = String.valueOf(selected.getLongitude());

            // Example: title "Falls" at 41.5, -8.25 gives "Falls: " followed by the map query link
            // ending in "?q=41.5,-8.25".
            String message = selected.getTitle() + ": " + "https://maps.google.com/?q=" + LAT + "," + LONG;

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        }
    }

    /**
     * Opens the edit chain for the selection with a new editor, which then also serves later long
     * presses.
     */
    private void startEdit(){
        EntityLocations selected = selectedLocation;
        if (selected != null) {
            locationSaveEdit = new LocationSaveEdit(mapInstance);
            locationSaveEdit.startChainTitle(selected, true, false);
        }
    }

    /**
     * Lazily creates the shared editor used by long press.
     */
    public LocationSaveEdit getLocationEdit() {
        if (locationSaveEdit == null) {
            locationSaveEdit = new LocationSaveEdit(mapInstance);
        }

        return locationSaveEdit;
    }

    /**
     * Refreshes the rows after outside changes, then re-clicks selectedPosition so the details
     * panel and map follow the updated row.
     */
    public void notifyChanges() {
        LocationsListAdapter adapter = locationsListAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            if (LocationsList != null) {
                if (LocationsList.getChildCount() >= selectedPosition) {
                    LocationsList.performItemClick(
                            LocationsList.getAdapter().getView(selectedPosition, null, null),
                            selectedPosition,
                            LocationsList.getItemIdAtPosition(selectedPosition)
                    );
                }
            }
        }
    }

    public void setBoxVisibility(boolean status) {
        // Intentionally a no-op.
    }

    /**
     * Crowd-level labels offered by the crowd filter dialog; they are also the stored filter
     * values, matched against each row's crowded field exactly or ignoring case.
     */
    private static final String[] HUB_CROWDED_LEVELS = new String[]{
            "Highly touristic - very crowded",
            "High number of visitors",
            "Average number of visitors",
            "Low number of visitors",
            "Rarely ever visited"
    };

    /**
     * Opens a multi-select tag dialog of crowd levels preselected from the saved set; OK saves the
     * picks and rebuilds the list. Does nothing when no locations are loaded.
     */
    private void filterCrowdedLevel() {
        if (mapInstance == null || mapInstance.getContext() == null) {
            return;
        }

        List<EntityLocations> all = allLocations;
        if (all == null || all.isEmpty()) {
            return;
        }

        String[] tags = HUB_CROWDED_LEVELS;

        // The preferences object is captured by the callback, which writes to it later.
        android.content.SharedPreferences sharedPreferences = mapInstance.getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        Set<String> saved = null;
        try {
            saved = sharedPreferences.getStringSet(PREF_MY_LOC_CROWDED_FILTER, null);
        } catch (Throwable ignored) {}

        // The saved set is copied into a new set rather than handed to the dialog, since Android
        // does not allow modifying the set returned by getStringSet.
        HashSet<String> preselected = new HashSet<>();
        if (saved != null) {
            preselected.addAll(saved);
        }

        List<String> visible = new ArrayList<>(tags.length);
        visible.addAll(Arrays.asList(tags));

        final String okString = mapInstance.getContext().getString(android.R.string.ok);
        final String cancelString = mapInstance.getContext().getString(android.R.string.cancel);

        // One-element array so the anonymous callback can reach the dialog that is created after
        // it; it is filled right after tagSelectionDialog returns.
        final DMDDialog[] dialogRef = new DMDDialog[]{null};

        tag_selection.TagSelectionOutput tagOut = new tag_selection.TagSelectionOutput() {
            @Override
            public void pressedButton(String button, List<String> selectedTags) {
                DMDDialog dlg = dialogRef[0];
                if (dlg != null) {
                    dlg.close();
                    dialogRef[0] = null;
                }

                // Any button other than OK, cancel included, only closes the dialog.
                if (button == null || !button.equals(okString)) {
                    return;
                }

                // Only trimmed, non-empty picks are kept; duplicates collapse in the set.
                HashSet<String> newSet = new HashSet<>();
                if (selectedTags != null) {
                    for (String t : selectedTags) {
                        if (t == null) {
                            continue;
                        }

                        String tag = t.trim();
                        if (tag.isEmpty()) {
                            continue;
                        }

                        newSet.add(tag);
                    }
                }

                android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                // An empty choice removes the key, which turns this filter off instead of storing
                // an empty set.
                if (newSet.isEmpty()) {
                    editor.remove(PREF_MY_LOC_CROWDED_FILTER);
                } else {
                    editor.putStringSet(PREF_MY_LOC_CROWDED_FILTER, newSet);
                }
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the rebuild below already reads the new set.
                editor.apply();

                // true makes the rebuild select the first remaining row.
                applySavedFilters(true);
            }
        };

        DMDDialog dlg = mapInstance.getUiManager().getDialogManager().tagSelectionDialog(
                tagOut,
                okString,
                cancelString,
                visible,
                preselected,
                null,
                false,
                true
        );

        dialogRef[0] = dlg;
    }

    /**
     * Grid version of the filter dialog for vehicle types, each with an icon; OK stores the
     * selected item ids and rebuilds.
     */
    private void filterVehicleType() {
        if (mapInstance == null || mapInstance.getContext() == null) {
            return;
        }

        List<EntityLocations> all = allLocations;
        if (all == null || all.isEmpty()) {
            return;
        }

        // These labels are both the item ids and the values compared with each row's vehicle
        // field.
        String[] tags = new String[]{
                "Enduro Motorcycle",
                "Adventure Motorcycle",
                "ATV",
                "SSV",
                "4x4 Car / Pickup / Small Van",
                "4x4 Big Vans / RV",
                "Road Only Vehicle"
        };

        android.content.SharedPreferences sharedPreferences = mapInstance.getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        Set<String> saved = null;
        try {
            saved = sharedPreferences.getStringSet(PREF_MY_LOC_VEHICLE_FILTER, null);
        } catch (Throwable ignored) {}

        HashSet<String> preselected = new HashSet<>();
        if (saved != null) {
            preselected.addAll(saved);
        }

        List<GridItem> visible = new ArrayList<>(tags.length);
        for (String tag : tags) {
            @androidx.annotation.DrawableRes int iconRes;
            // Picks the icon by label; the default branch also covers any label not listed.
            switch (tag) {
                case "Enduro Motorcycle":
                    iconRes = R.drawable.icon_vehicle_enduro_bike;
                    break;
                case "Adventure Motorcycle":
                    iconRes = R.drawable.icon_vehicle_adventure_bike;
                    break;
                case "ATV":
                    iconRes = R.drawable.icon_vehicle_atv;
                    break;
                case "SSV":
                    iconRes = R.drawable.icon_vehicle_ssv;
                    break;
                case "4x4 Car / Pickup / Small Van":
                    iconRes = R.drawable.icon_vehicle_jeep;
                    break;
                case "4x4 Big Vans / RV":
                    iconRes = R.drawable.icon_vehicle_van;
                    break;
                case "Road Only Vehicle":
                default:
                    iconRes = R.drawable.icon_vehicle_car;
                    break;
            }

            android.graphics.drawable.Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(mapInstance.getContext(), iconRes);
            visible.add(new GridItem(tag, tag, icon));
        }

        final String okString = mapInstance.getContext().getString(android.R.string.ok);
        final String cancelString = mapInstance.getContext().getString(android.R.string.cancel);

        // Same late-bound dialog reference as in filterCrowdedLevel.
        final DMDDialog[] dialogRef = new DMDDialog[]{null};

        grid_selection.GridSelectionOutput gridOut = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String button, List<GridItem> selectedItems) {
                DMDDialog dlg = dialogRef[0];
                if (dlg != null) {
                    dlg.close();
                    dialogRef[0] = null;
                }

                if (button == null || !button.equals(okString)) {
                    return;
                }

                Set<String> newSet = new HashSet<>();
                if (selectedItems != null) {
                    for (GridItem it : selectedItems) {
                        if (it == null) {
                            continue;
                        }
                        // Item ids, not labels, are stored; here both are the same string.
                        String id = it.getId();
                        if (id != null) {
                            newSet.add(id);
                        }
                    }
                }

                android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                if (newSet.isEmpty()) {
                    editor.remove(PREF_MY_LOC_VEHICLE_FILTER);
                } else {
                    editor.putStringSet(PREF_MY_LOC_VEHICLE_FILTER, newSet);
                }
                editor.apply();

                applySavedFilters(true);
            }
        };

        DMDDialog dlg = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                gridOut,
                okString,
                cancelString,
                visible,
                preselected,
                null,
                false,
                false,
                true
        );

        dialogRef[0] = dlg;
    }

    /**
     * Grid filter on ground type, following the vehicle filter's flow with the ground key.
     */
    private void filterFloorType() {
        if (mapInstance == null || mapInstance.getContext() == null) {
            return;
        }

        List<EntityLocations> all = allLocations;
        if (all == null || all.isEmpty()) {
            return;
        }

        String[] tags = new String[]{
                "Paved",
                "Unpaved - Easy / Compacted",
                "Unpaved - Medium / Loosened",
                "Unpaved - Hard / Very Soft"
        };

        android.content.SharedPreferences sharedPreferences = mapInstance.getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        Set<String> saved = null;
        try {
            saved = sharedPreferences.getStringSet(PREF_MY_LOC_GROUND_FILTER, null);
        } catch (Throwable ignored) {}

        HashSet<String> preselected = new HashSet<>();
        if (saved != null) {
            preselected.addAll(saved);
        }

        List<GridItem> visible = new ArrayList<>(tags.length);
        for (String tag : tags) {
            @androidx.annotation.DrawableRes int iconRes;
            // Unpaved levels get colored dirt icons, paved gets the road icon.
            switch (tag) {
                case "Unpaved - Hard / Very Soft":
                    iconRes = R.drawable.icon_dirt_red;
                    break;
                case "Unpaved - Medium / Loosened":
                    iconRes = R.drawable.icon_dirt_orange;
                    break;
                case "Unpaved - Easy / Compacted":
                    iconRes = R.drawable.icon_dirt_green;
                    break;
                case "Paved":
                default:
                    iconRes = R.drawable.road_icon;
                    break;
            }

            android.graphics.drawable.Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(mapInstance.getContext(), iconRes);
            visible.add(new GridItem(tag, tag, icon));
        }

        final String okString = mapInstance.getContext().getString(android.R.string.ok);
        final String cancelString = mapInstance.getContext().getString(android.R.string.cancel);

        final DMDDialog[] dialogRef = new DMDDialog[]{null};

        grid_selection.GridSelectionOutput gridOut = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String button, List<GridItem> selectedItems) {
                DMDDialog dlg = dialogRef[0];
                if (dlg != null) {
                    dlg.close();
                    dialogRef[0] = null;
                }

                if (button == null || !button.equals(okString)) {
                    return;
                }

                Set<String> newSet = new HashSet<>();
                if (selectedItems != null) {
                    for (GridItem it : selectedItems) {
                        if (it == null) {
                            continue;
                        }
                        String id = it.getId();
                        if (id != null) {
                            newSet.add(id);
                        }
                    }
                }

                android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                if (newSet.isEmpty()) {
                    editor.remove(PREF_MY_LOC_GROUND_FILTER);
                } else {
                    editor.putStringSet(PREF_MY_LOC_GROUND_FILTER, newSet);
                }
                editor.apply();

                applySavedFilters(true);
            }
        };

        DMDDialog dlg = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                gridOut,
                okString,
                cancelString,
                visible,
                preselected,
                null,
                false,
                false,
                true
        );

        dialogRef[0] = dlg;
    }

    /**
     * Grid filter on category with icons from MyLocationIcons; selections are stored under the
     * category key.
     */
    private void filterCatDialog() {
        if (mapInstance == null || mapInstance.getContext() == null) {
            return;
        }

        List<EntityLocations> all = allLocations;
        if (all == null || all.isEmpty()) {
            return;
        }

        String[] tags = new String[]{
                "Fuel Station",
                "Restaurant",
                "Accommodation",
                "View Point",
                "Cave",
                "Campground",
                "Peak",
                "Wild Camping Spot",
                "Water Source",
                "Picnic Area",
                "River or Lake Side",
                "Historic / Ruins",
                "Monument",
                "Natural Highlight",
                "Motorcycle & Car Parking",
                "RV Parking",
                "Swim (Lake / River / Beach)",
                "Start of a Good Trail"
        };

        android.content.SharedPreferences sharedPreferences = mapInstance.getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        Set<String> saved = null;
        try {
            saved = sharedPreferences.getStringSet(PREF_MY_LOC_CAT_FILTER, null);
        } catch (Throwable ignored) {}

        HashSet<String> preselected = new HashSet<>();
        if (saved != null) {
            preselected.addAll(saved);
        }

        List<GridItem> visible = new ArrayList<>(tags.length);
        for (String tag : tags) {
            int iconRes = MyLocationIcons.getIcon(tag);
            android.graphics.drawable.Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(mapInstance.getContext(), iconRes);
            visible.add(new GridItem(tag, tag, icon));
        }

        final String okString = mapInstance.getContext().getString(android.R.string.ok);
        final String cancelString = mapInstance.getContext().getString(android.R.string.cancel);

        final DMDDialog[] dialogRef = new DMDDialog[]{null};

        grid_selection.GridSelectionOutput gridOut = new grid_selection.GridSelectionOutput() { @Override public void pressedButton(String button, List<grid_selection.GridItem> selectedItems) {
            DMDDialog dlg = dialogRef[0];
            if (dlg != null) {
                dlg.close();
                dialogRef[0] = null;
            }

            if (button == null || !button.equals(okString)) {
                return;
            }

            Set<String> newSet = new HashSet<>();
            if (selectedItems != null) {
                for (GridItem it : selectedItems) {
                    if (it == null) {
                        continue;
                    }

                    String id = it.getId();
                    if (id != null) {
                        newSet.add(id);
                    }
                }
            }

            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if (newSet.isEmpty()) {
                editor.remove(PREF_MY_LOC_CAT_FILTER);
            } else {
                editor.putStringSet(PREF_MY_LOC_CAT_FILTER, newSet);
            }
            editor.apply();

            applySavedFilters(true);
        }};

        DMDDialog dlg = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                gridOut,
                okString,
                cancelString,
                visible,
                preselected,
                null,
                false,
                false,
                true
        );

        dialogRef[0] = dlg;
    }

    /**
     * Single-choice dialog for the sort order; OK stores the chosen position as an int and
     * rebuilds.
     */
    private void filterSortDialog() {
        if (mapInstance == null || mapInstance.getContext() == null) {
            return;
        }

        // Unlike the filter dialogs this checks the filtered list, so it does not open when
        // filters or search leave no rows.
        List<EntityLocations> all = locationsLoaded;
        if (all == null || all.isEmpty()) {
            return;
        }

        String[] tags = new String[]{
                "By Distance to Me (closer)",
                "By Distance to Me (further)",
                "Alphabetically",
                "By Creation Date (new first)",
                "By Creation Date (older first)"
        };

        android.content.SharedPreferences sharedPreferences = mapInstance.getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        int current = sharedPreferences.getInt(PREF_MY_LOC_FILTER, 0);

        // An out-of-range stored index preselects the first option.
        if (current < 0 || current >= tags.length) {
            current = 0;
        }

        List<String> visible = new ArrayList<>(tags.length);
        visible.addAll(Arrays.asList(tags));

        HashSet<String> preselected = new HashSet<>();
        preselected.add(tags[current]);

        final String okString = mapInstance.getContext().getString(android.R.string.ok);
        final String cancelString = mapInstance.getContext().getString(android.R.string.cancel);

        final DMDDialog[] dialogRef = new DMDDialog[]{null};

        tag_selection.TagSelectionOutput out = new tag_selection.TagSelectionOutput() {
            @Override
            public void pressedButton(String button, List<String> selectedTags) {
                DMDDialog dlg = dialogRef[0];
                if (dlg != null) {
                    dlg.close();
                    dialogRef[0] = null;
                }

                if (button == null || !button.equals(okString)) {
                    return;
                }

                // Only the first returned label counts.
                String selected = (selectedTags == null || selectedTags.isEmpty()) ? null : selectedTags.get(0);
                if (selected == null) {
                    return;
                }

                // Maps the label back to its array position, which is the number applyFilter
                // switches on; an unknown label stores nothing.
                int index = -1;
                for (int i = 0; i < tags.length; i++) {
                    if (selected.equals(tags[i])) {
                        index = i;
                        break;
                    }
                }

                if (index < 0) {
                    return;
                }

                // The int is visible to the rebuild at once, for the same in-memory reason as with
                // the filter sets.
                sharedPreferences.edit().putInt(PREF_MY_LOC_FILTER, index).apply();
                applySavedFilters(true);
            }
        };

        DMDDialog dlg = mapInstance.getUiManager().getDialogManager().tagSelectionDialog(
                out,
                okString,
                cancelString,
                visible,
                preselected,
                null,
                true,
                true
        );

        dialogRef[0] = dlg;
    }

    /**
     * Rebuilds locationsLoaded from allLocations: every active filter must match, any value within
     * a filter set may match, then the search text applies, then the saved sort. It also colors
     * the four filter buttons and handles the empty result. lastClicked true posts a click on the
     * first row afterwards; false posts no click.
     */
    private void applySavedFilters(boolean lastClicked) {
        if (allLocations == null) {
            allLocations = new ArrayList<>();
        }

        if (locationsLoaded == null) {
            locationsLoaded = new ArrayList<>();
        }

        Set<String> catFilter = null;
        Set<String> groundFilter = null;
        Set<String> vehicleFilter = null;
        Set<String> crowdedFilter = null;

        // Read failures leave the sets null, which counts as the filter being off.
        try {
            android.content.SharedPreferences sp = mapInstance.getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
            catFilter = sp.getStringSet(PREF_MY_LOC_CAT_FILTER, null);
            groundFilter = sp.getStringSet(PREF_MY_LOC_GROUND_FILTER, null);
            vehicleFilter = sp.getStringSet(PREF_MY_LOC_VEHICLE_FILTER, null);
            crowdedFilter = sp.getStringSet(PREF_MY_LOC_CROWDED_FILTER, null);
        } catch (Throwable ignored) {}

        // A null or empty saved set disables that filter.
        final boolean useCatFilter = catFilter != null && !catFilter.isEmpty();
        final boolean useGroundFilter = groundFilter != null && !groundFilter.isEmpty();
        final boolean useVehicleFilter = vehicleFilter != null && !vehicleFilter.isEmpty();
        final boolean useCrowdedFilter = crowdedFilter != null && !crowdedFilter.isEmpty();

        final String placeQuery = (placeFilterText == null) ? "" : placeFilterText.trim();
        final boolean usePlaceFilter = !placeQuery.isEmpty();

        // A filled accent background marks an active filter, an outline marks an inactive one.
        if (order_down != null) {
            if (useCatFilter) {
                order_down.setBackgroundResource(R.drawable.global_box_fill_accent);
            } else {
                order_down.setBackgroundResource(R.drawable.global_box_contour_accent_dark_closed);
            }
        }

        if (order_up != null) {
            if (useGroundFilter) {
                order_up.setBackgroundResource(R.drawable.global_box_fill_accent);
            } else {
                order_up.setBackgroundResource(R.drawable.global_box_contour_accent_dark_closed);
            }
        }

        if (vehicleType != null) {
            if (useVehicleFilter) {
                vehicleType.setBackgroundResource(R.drawable.global_box_fill_accent);
            } else {
                vehicleType.setBackgroundResource(R.drawable.global_box_contour_accent_dark_closed);
            }
        }

        if (user_tags != null) {
            if (useCrowdedFilter) {
                user_tags.setBackgroundResource(R.drawable.global_box_fill_accent);
            } else {
                user_tags.setBackgroundResource(R.drawable.global_box_contour_accent_dark_closed);
            }
        }

        // Cleared in place so the adapter, which holds this list, sees the rebuild.
        locationsLoaded.clear();

        for (EntityLocations loc : allLocations) {
            if (loc == null) {
                continue;
            }

            // Category match: the trimmed whole field, or any trimmed comma part, must be in the
            // set, and case matters. Example: "Cave, Peak" with filter {"Peak"} fails as a whole,
            // then matches on the part "Peak". Rows with no category are dropped while this filter
            // is on.
            if (useCatFilter) {
                String cat = loc.getCategory();
                if (cat == null) {
                    cat = "";
                }
                cat = cat.trim();

                if (cat.isEmpty()) {
                    continue;
                }

                boolean match = false;
                try {
                    if (catFilter.contains(cat)) {
                        match = true;
                    } else {
                        String[] parts = cat.split(",");
                        for (String p : parts) {
                            if (p == null) {
                                continue;
                            }
                            p = p.trim();
                            if (p.isEmpty()) {
                                continue;
                            }
                            if (catFilter.contains(p)) {
                                match = true;
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                if (!match) {
                    continue;
                }
            }

            // Ground is not split on commas: the whole trimmed value must equal an entry exactly,
            // or equal a trimmed entry ignoring case.
            if (useGroundFilter) {
                String ground = loc.getGround();
                if (ground == null) {
                    ground = "";
                }
                ground = ground.trim();

                if (ground.isEmpty()) {
                    continue;
                }

                boolean match = false;
                try {
                    if (groundFilter.contains(ground)) {
                        match = true;
                    } else {
                        for (String g : groundFilter) {
                            if (g == null) {
                                continue;
                            }
                            if (g.trim().equalsIgnoreCase(ground)) {
                                match = true;
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                if (!match) {
                    continue;
                }
            }

            // Vehicle match: the whole value in the set, otherwise each comma part is checked
            // exactly and then against each trimmed entry ignoring case. Example: "atv, SSV" with
            // filter {"ATV"} matches on the part "atv".
            if (useVehicleFilter) {
                String vehicle = loc.getVehicle();
                if (vehicle == null) {
                    vehicle = "";
                }
                vehicle = vehicle.trim();

                if (vehicle.isEmpty()) {
                    continue;
                }

                boolean match = false;
                try {
                    if (vehicleFilter.contains(vehicle)) {
                        match = true;
                    } else {
                        String[] parts = vehicle.split(",");
                        for (String p : parts) {
                            if (p == null) {
                                continue;
                            }
                            p = p.trim();
                            if (p.isEmpty()) {
                                continue;
                            }

                            if (vehicleFilter.contains(p)) {
                                match = true;
                                break;
                            }

                            for (String vf : vehicleFilter) {
                                if (vf == null) {
                                    continue;
                                }

                                if (vf.trim().equalsIgnoreCase(p)) {
                                    match = true;
                                    break;
                                }
                            }

                            if (match) {
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                if (!match) {
                    continue;
                }
            }

            // Same rule as the vehicle filter, applied to the crowded field.
            if (useCrowdedFilter) {
                String crowded = loc.getCrowded();
                if (crowded == null) {
                    crowded = "";
                }
                crowded = crowded.trim();

                if (crowded.isEmpty()) {
                    continue;
                }

                boolean match = false;
                try {
                    if (crowdedFilter.contains(crowded)) {
                        match = true;
                    } else {
                        String[] parts = crowded.split(",");
                        for (String p : parts) {
                            if (p == null) {
                                continue;
                            }

                            p = p.trim();
                            if (p.isEmpty()) {
                                continue;
                            }

                            if (crowdedFilter.contains(p)) {
                                match = true;
                                break;
                            }

                            for (String cf : crowdedFilter) {
                                if (cf == null) {
                                    continue;
                                }

                                if (cf.trim().equalsIgnoreCase(p)) {
                                    match = true;
                                    break;
                                }
                            }

                            if (match) {
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                if (!match) {
                    continue;
                }
            }

            // Search runs last, only on rows that passed all filters.
            if (!usePlaceFilter || matchesSearchFilter(loc, placeQuery)) {
                locationsLoaded.add(loc);
            }
        }

        // Read separately from the filter sets; a failure leaves sort 0.
        int filterType = 0;
        try {
            filterType = mapInstance.getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE).getInt(PREF_MY_LOC_FILTER, 0);
        } catch (Throwable ignored) {}

        applyFilter(filterType);

        LocationsListAdapter adapter = locationsListAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Empty result: show the message, drop the selection and reset the details fields and
        // image to the default icon, so no stale row stays on screen.
        if (locationsLoaded.isEmpty()) {
            AppCompatTextView inst = instructions;
            if (inst != null) {
                inst.setVisibility(View.VISIBLE);
            }

            selectedLocation = null;

            try {
                if (description != null) {
                    description.setText("");
                }

                if (location_tags != null) {
                    location_tags.setVisibility(View.GONE);
                }

                if (location_tags2 != null) {
                    location_tags2.setVisibility(View.GONE);
                }

                if (location_tags3 != null) {
                    location_tags3.setVisibility(View.GONE);
                }

                if (location_tags4 != null) {
                    location_tags4.setVisibility(View.GONE);
                }

                if (location_image != null) {
                    location_image.setTag(null);
                    location_image.setImageResource(R.drawable.location_notification_icon);
                }
            } catch (Throwable ignored) {}
        } else {
            AppCompatTextView inst = instructions;
            if (inst != null) {
                inst.setVisibility(View.INVISIBLE);
            }

            // The click is posted so it runs after the adapter has refreshed the rows; once the
            // list has a row it also sets firstTrackClicked back to true.
            if (lastClicked) {
                try {
                    LocationsList.post(() -> {
                        if (LocationsList == null) {
                            firstTrackClicked = true;
                        }

                        if (LocationsList != null && LocationsList.getAdapter() != null && LocationsList.getAdapter().getCount() > 0) {
                            LocationsList.requestFocusFromTouch();

                            LocationsList.performItemClick(
                                    LocationsList.getAdapter().getView(0, null, null),
                                    0,
                                    LocationsList.getItemIdAtPosition(0)
                            );

                            LocationsList.setItemChecked(0, true);
                            LocationsList.setSelectionFromTop(0, 0);
                            firstTrackClicked = true;
                        }
                    });
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Matches when the title or the address contains the query; both fields are lowercased here,
     * while the query must already be lowercase. A null or empty query matches every row.
     */
    private boolean matchesSearchFilter(EntityLocations loc, String placeQueryLower) {
        if (placeQueryLower == null || placeQueryLower.isEmpty()) {
            return true;
        }

        String title = loc.getTitle();
        if (title != null && title.toLowerCase().contains(placeQueryLower)) {
            return true;
        }

        String address = loc.getAddress();
        return address != null && address.toLowerCase().contains(placeQueryLower);
    }

    /**
     * Sorts locationsLoaded in place by the saved index: 0 nearest to the device first, 1 farthest
     * first, 2 by trimmed title ignoring case, 3 by id descending, 4 by id ascending.
     */
    private void applyFilter(int filterType) {
        if (locationsLoaded == null || locationsLoaded.isEmpty()) {
            return;
        }

        GeoPoint userLocation = null;
        try {
            // A missing or failing device location leaves this null, and the distance sorts are
            // then skipped, keeping the filter order.
            userLocation = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
        } catch (Throwable ignored) {}

        switch (filterType) {
            case 0: {
                if (userLocation != null) {
                    final double refLat = userLocation.getLatitude();
                    final double refLon = userLocation.getLongitude();

                    // Distances are recomputed on each comparison; a comparison that throws treats
                    // the pair as equal.
                    locationsLoaded.sort((a, b) -> {
                        try {
                            double da = distanceMeters(refLat, refLon, a.getLatitude(), a.getLongitude());
                            double db = distanceMeters(refLat, refLon, b.getLatitude(), b.getLongitude());
                            return Double.compare(da, db);
                        } catch (Throwable ignored) {
                            return 0;
                        }
                    });
                }

                break;
            }
            case 1: {
                if (userLocation != null) {
                    final double refLat = userLocation.getLatitude();
                    final double refLon = userLocation.getLongitude();

                    locationsLoaded.sort((a, b) -> {
                        try {
                            double da = distanceMeters(refLat, refLon, a.getLatitude(), a.getLongitude());
                            double db = distanceMeters(refLat, refLon, b.getLatitude(), b.getLongitude());
                            return Double.compare(db, da);
                        } catch (Throwable ignored) {
                            return 0;
                        }
                    });
                }

                break;
            }
            case 2: {
                locationsLoaded.sort((a, b) -> {
                    String ta = a != null && a.getTitle() != null ? a.getTitle().trim() : "";
                    String tb = b != null && b.getTitle() != null ? b.getTitle().trim() : "";
                    return ta.compareToIgnoreCase(tb);
                });

                break;
            }
            case 3: {
                locationsLoaded.sort((a, b) -> {
                    try {
                        // Higher ids come first; the sort dialog labels this order new first.
                        return Long.compare(b.getId(), a.getId());
                    } catch (Throwable ignored) {
                        return 0;
                    }
                });

                break;
            }
            case 4: {
                locationsLoaded.sort((a, b) -> {
                    try {
                        return Long.compare(a.getId(), b.getId());
                    } catch (Throwable ignored) {
                        return 0;
                    }
                });

                break;
            }
            case 5: {
                // Locations shown on map first
                locationsLoaded.sort((a, b) -> {
                    try {
                        boolean aOn = a != null && a.getShowOnMap();
                        boolean bOn = b != null && b.getShowOnMap();
                        if (aOn == bOn) {
                            return 0;
                        }
                        return aOn ? -1 : 1;
                    } catch (Throwable ignored) {
                        return 0;
                    }
                });

                break;
            }
            case 6: {
                // Public locations first
                locationsLoaded.sort((a, b) -> {
                    try {
                        boolean aComm = a != null && a.getPublic();
                        boolean bComm = b != null && b.getPublic();
                        if (aComm == bComm) {
                            return 0;
                        }
                        return aComm ? -1 : 1;
                    } catch (Throwable ignored) {
                        return 0;
                    }
                });

                break;
            }
        }

        LocationsListAdapter adapter = locationsListAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches the dialog and drops the view and adapter, so the next show inflates again and the
     * next load wires new listeners. The static memory image cache is also emptied, which affects
     * every instance.
     */
    public void closeBox() {
        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
        locationsListAdapter = null;

        IMAGE_CACHE.evictAll();
    }

    /**
     * Switches between a compact strip and the full dialog by changing visibility and the weights
     * of spacer and content views, with different weights in landscape and portrait. The details
     * panel is hidden when minimizing and shown again on restore only if showOptions is on or in
     * landscape.
     */
    private void toggleMinimize() {
        if(!minimized) {
            //Switch to Minimized
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            button_1.setVisibility(View.GONE);
            // The backdrop becomes transparent and non-clickable while minimized; restoring brings
            // back the darkened, clickable one.
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            list_options_box.setVisibility(View.GONE);
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                // Landscape: the left spacer disappears and a right spacer weight of 150 takes
                // width from the box; clearing the ratio and the vertical spacer weights lets it
                // take the full height.
                constraintSet.setHorizontalWeight(R.id.right_space, 150f);
                constraintSet.setDimensionRatio(R.id.dialog_box, "");
                constraintSet.setVerticalWeight(R.id.bottom_space, 0f);
                constraintSet.setVerticalWeight(R.id.top_space, 0f);

                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_content);
                constraintSet2.setVerticalWeight(R.id.dialog_title, 8f);
                constraintSet2.setVerticalWeight(R.id.appsGrid, 92f);


                constraintSet2.applyTo(dialog_content);


                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialogBox);
                constraintSet3.setVerticalWeight(R.id.dialog_content, 80f);
                constraintSet3.setVerticalWeight(R.id.Buttons, 15f);
                constraintSet3.applyTo(dialogBox);
            } else {
                // Portrait: the details panel is closed through setOptions, which also sets
                // showOptions false, so restoring does not reopen it.
                setOptions(false);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.dialog_title, 15f);
                constraintSet.applyTo(dialog_content);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_back);
                // A top spacer weight of 99 against the box's 75, with no bottom spacer, pushes
                // the box toward the bottom of the screen.
                constraintSet2.setVerticalWeight(R.id.top_space, 99f);
                constraintSet2.setVerticalWeight(R.id.bottom_space, 0f);
                constraintSet2.setVerticalWeight(R.id.dialog_box, 75f);
                constraintSet2.setHorizontalWeight(R.id.left_space, 0f);
                constraintSet2.setHorizontalWeight(R.id.right_space, 0f);
                constraintSet2.applyTo(dialog_back);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialogBox);
                constraintSet3.setVerticalWeight(R.id.content_padding_top, 2f);
                constraintSet3.setVerticalWeight(R.id.Buttons, 26f);
                constraintSet3.applyTo(dialogBox);
            }
        } else {
            //Switch to Full Screen
            minimized = false;
            if (showOptions || mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                widget_details_box.setVisibility(View.VISIBLE);
            }
            button_1.setVisibility(View.VISIBLE);
            list_options_box.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3f);
                constraintSet.setHorizontalWeight(R.id.left_space, 3f);
                // Tablets in landscape restore a fixed 2:1.1 box ratio and larger spacers; phones
                // use equal spacer weights of 1.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
                    constraintSet.setDimensionRatio(R.id.dialog_box, "2:1.1");

                    constraintSet.setVerticalWeight(R.id.top_space, 3f);
                    constraintSet.setVerticalWeight(R.id.bottom_space, 3f);
                } else {
                    constraintSet.setVerticalWeight(R.id.top_space, 1f);
                    constraintSet.setVerticalWeight(R.id.bottom_space, 1f);
                }
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_content);
                constraintSet2.setVerticalWeight(R.id.dialog_title, 10f);
                constraintSet2.setVerticalWeight(R.id.appsGrid, 80f);

                constraintSet2.applyTo(dialog_content);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialogBox);
                constraintSet3.setVerticalWeight(R.id.dialog_content, 80f);
                constraintSet3.setVerticalWeight(R.id.Buttons, 20f);
                constraintSet3.applyTo(dialogBox);
            } else {
                list_options_box.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.dialog_title, 6.5f);
                constraintSet.applyTo(dialog_content);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_back);
                constraintSet2.setVerticalWeight(R.id.top_space, 1f);
                constraintSet2.setVerticalWeight(R.id.bottom_space, 1f);
                constraintSet2.setVerticalWeight(R.id.dialog_box, 90f);
                constraintSet2.setHorizontalWeight(R.id.left_space, 1f);
                constraintSet2.setHorizontalWeight(R.id.right_space, 1f);
                constraintSet2.applyTo(dialog_back);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialogBox);
                constraintSet3.setVerticalWeight(R.id.content_padding_top, 0.5f);
                constraintSet3.setVerticalWeight(R.id.Buttons, 24f);
                constraintSet3.applyTo(dialogBox);
            }
        }
    }

    //We create a object to store the bitmap so we do not have to download it every time
    private static final LruCache<String, Bitmap> IMAGE_CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // The budget is 8 MB counted in bitmap bytes, so large images evict the least recently
        // used ones first. The cache is static, shared by all instances, and holds already
        // circle-cropped bitmaps.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * A single worker, so image downloads run one at a time in submission order.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newFixedThreadPool(1);

    /**
     * Returns a new square bitmap holding the centered circle of src with transparent corners;
     * null stays null and a zero-sized bitmap is returned unchanged.
     */
    private static Bitmap circleCrop(Bitmap src) {
        if (src == null) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) {
            return src;
        }

        // Example: 400x300 gives size 300 and offsets x 50, y 0, taking the middle 300x300 square.
        int size = Math.min(w, h);
        int x = (w - size) / 2;
        int y = (h - size) / 2;

        Bitmap square = src;
        try {
            square = Bitmap.createBitmap(src, x, y, size, size);
        } catch (Throwable ignored) {
            // If cropping fails the whole source feeds the shader, and only its top-left
            // size-by-size square is drawn.
            size = Math.min(src.getWidth(), src.getHeight());
        }

        // ARGB_8888 keeps an alpha channel, so the area outside the oval stays transparent.
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        BitmapShader shader = new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        canvas.drawOval(new RectF(0, 0, size, size), paint);
        return out;
    }

    /**
     * Shows a circle-cropped image for url in view, trying a file in the app cache folder, then
     * the memory cache, then a background download; the placeholder is shown for a missing URL,
     * while loading and on failure.
     */
    private void loadLocationImageFromUrl(String url, final AppCompatImageView view, int placeholderResId) {
        if (view == null) {
            return;
        }

        if (url == null) {
            view.setTag(null);
            view.setImageResource(placeholderResId);
            return;
        }

        try {
            String u = url.trim();
            if (!u.isEmpty()) {
                File cacheDir = new File(mapInstance.getContext().getCacheDir(), "location_images");
                // The file name comes from the trimmed URL's hashCode, as img_<hash>.bin under
                // location_images; a found, decodable file returns early without touching the view
                // tag or the memory cache.
                File f = new File(cacheDir, "img_" + u.hashCode() + ".bin");
                if (f.exists() && f.length() > 0) {
                    Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (b != null) {
                        view.setImageBitmap(circleCrop(b));
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
            // ignore
        }

        String u = url.trim();
        if (u.isEmpty()) {
            view.setTag(null);
            view.setImageResource(placeholderResId);
            return;
        }

        // The tag records which URL the view is waiting for; the posted result below is applied
        // only if it still matches.
        view.setTag(u);

        Bitmap cached = IMAGE_CACHE.get(u);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }

        // Set placeholder while loading
        view.setImageResource(placeholderResId);

        IMAGE_EXECUTOR.execute(() -> {
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                URL cu = new URL(u);
                conn = (HttpURLConnection) cu.openConnection();
                // Connect timeout 6 s and read timeout 8 s bound how long the single worker is
                // held by one image.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
                conn.setInstanceFollowRedirects(true);
                conn.connect();

                try (InputStream in = conn.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
            } catch (Throwable ignored) {
                // Any network or decode failure ends as a null bitmap, which shows the
                // placeholder.
                bmp = null;
            } finally {
                try {
                    if (conn != null) conn.disconnect();
                } catch (Throwable ignored) {}
            }

            Bitmap finalBmp = bmp;
            if (finalBmp != null) {
                finalBmp = circleCrop(finalBmp);
            }
            if (finalBmp != null) {
                // Only successful images are cached, so a failed URL is tried again on the next
                // selection.
                IMAGE_CACHE.put(u, finalBmp);
            }

            Bitmap finalBmp2 = finalBmp;
            // View changes are posted back to the view's UI thread.
            view.post(() -> {
                Object tag = view.getTag();
                if (tag == null || !u.equals(tag)) {
                    return; // view reused / list updated
                }

                if (finalBmp2 != null) {
                    view.setImageBitmap(finalBmp2);
                } else {
                    view.setImageResource(placeholderResId);
                }
            });
        });
    }

    /**
     * Great-circle distance in meters by the haversine formula with a mean Earth radius of
     * 6,371,000 m. Example: two points one degree of latitude apart on the same meridian give dLat
     * 0.017453 rad and about 111,195 m.
     */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000.0d;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2d) * Math.sin(dLat / 2d)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2d) * Math.sin(dLon / 2d);

        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians; multiplying by R
        // converts it to meters.
        double c = 2d * Math.atan2(Math.sqrt(a), Math.sqrt(1d - a));
        return R * c;
    }
}
