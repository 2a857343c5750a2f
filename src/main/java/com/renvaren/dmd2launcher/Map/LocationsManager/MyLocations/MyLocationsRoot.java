/*
 * Shows a panel over the map that lists the user's saved locations, read from the Room database. A
 * details pane describes the selected entry, and actions let the user navigate or add it to the
 * trip planner, share it, call its phone number, edit it, delete it, or toggle a line for it on
 * the map. The unfiltered rows are kept in allLocations. applySavedFilters rebuilds
 * locationsLoaded, the adapter's backing list, from the category, ground, vehicle and user-tag
 * sets and the sort index stored in SharedPreferences, then auto-selects the first row. Selection
 * is made only by performing an item click on the ListView, whose listener fills the details pane
 * and pans the map. show must run first to inflate and wire the views; closeBox discards the view
 * and adapter so that the next show rebuilds them.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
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
import com.renvaren.dmd2launcher.Dialogs.types.tag_selection;
import com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI.PoiInterface;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;

/**
 * One instance owns at most one inflated panel at a time. Listener lambdas reach state such as
 * selectedLocation through the instance at click time, so they see whatever entity is selected
 * when the user taps, not the one selected when the listener was created.
 */
public class MyLocationsRoot {
    /**
     * The preference file name and keys are shared by the filter dialogs, which write them, and
     * applySavedFilters, which reads them. The category, ground, vehicle and user-tag keys hold
     * string sets; the filter key holds an int sort index. Renaming a key makes previously saved
     * choices invisible to the other side.
     */
    private static final String PREFS_NAME = "com.renvaren.dmd2launcher_preferences";
    private static final String PREF_MY_LOC_FILTER = "my_locations_filter";
    private static final String PREF_MY_LOC_CAT_FILTER = "my_locations_cat_filter";
    private static final String PREF_MY_LOC_GROUND_FILTER = "my_locations_ground_filter";
    private static final String PREF_MY_LOC_VEHICLE_FILTER = "my_locations_vehicle_filter";
    private static final String PREF_MY_LOC_USER_TAGS_FILTER = "my_locations_user_tags_filter";

    /**
     * A single worker thread, so image downloads run one after another in submission order. It is
     * static and shared by every instance of this class.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newFixedThreadPool(1);

    /**
     * In-memory cache keyed by the trimmed URL, holding bitmaps that are already circle-cropped.
     * Because sizeOf returns each bitmap's byte count, the 8 * 1024 * 1024 limit is a budget in
     * bytes: a 200x200 ARGB_8888 bitmap costs 160,000 of the 8,388,608 bytes. The cache is static,
     * so it outlives a single panel until closeBox calls evictAll.
     */
    private static final LruCache<String, Bitmap> IMAGE_CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Filters always read from this list and never from locationsLoaded, so clearing a filter
     * brings hidden entries back without another database read.
     */
    private List<EntityLocations> allLocations; // master list
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private final PoiInterface callingInterface;

    /**
     * This exact list object is handed to the adapter when the adapter is created. It is cleared
     * and refilled in place, never reassigned while the adapter exists, so the adapter keeps
     * showing the current filtered and sorted rows.
     */
    private List<EntityLocations> locationsLoaded;

    /**
     * Set on every show call. On first load, true makes portrait close the details pane instead of
     * opening it.
     */
    private boolean returnToRootDialog=false;

    private View inflatedView;

    private Handler delayedBoxTransparency=null;

    private ListView LocationsList;
    private LocationsListAdapter locationsListAdapter;
    private ConstraintLayout dialogBox;
    private AppCompatImageView minimize;

    private DMDDialog confirmLocationDelete=null;
    /**
     * Stays false after a load until an automatic selection finishes. While it is false, item
     * clicks skip the portrait details-pane toggle, so the programmatic first click does not
     * collapse or reopen the pane.
     */
    private boolean firstTrackClicked=false;
    /**
     * Row index of the last clicked item in locationsLoaded. Delete uses it to choose a neighbour,
     * and notifyChanges uses it to restore the selection after a reload.
     */
    private int selectedPosition=0;

    /**
     * A coordinate waiting to be selected once the list exists. The flag is cleared only after the
     * selection click actually runs, so every later load retries it.
     */
    private boolean pendingSelect = false;
    private double pendingSelectLat = 0.0;
    private double pendingSelectLon = 0.0;

    /**
     * findLocationIndexByLatLon checks both axes independently against this value, so matching
     * uses a square box rather than a circle. For example, a stored latitude of 10.0000 matches
     * requested latitudes strictly between 9.9990 and 10.0010.
     */
    private static final double SELECT_MATCH_TOLERANCE = 0.001; // ~100m (if degrees)

    /**
     * Only stores the collaborators; no view exists until show is called.
     */
    public MyLocationsRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, PoiInterface callingInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes=toAttachBoxes;
        this.callingInterface = callingInterface;
    }

    /**
     * position is an index into the map's marker list and is used only when loadPin is true. Views
     * are inflated and wired once per inflatedView lifetime. The box is then hidden, rows are read
     * on the database executor, and the view is re-attached and faded in.
     */
    public void show(int position, boolean returnToRootDialog,boolean loadPin) {
        this.returnToRootDialog = returnToRootDialog;

        // Inflation and listener wiring happen only when no view exists, that is on the first call
        // or after closeBox. Later calls reuse the same views and listeners.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_my_locations_root, toAttachBoxes, false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
            left_space = inflatedView.findViewById(R.id.left_space);
            order_down = inflatedView.findViewById(R.id.order_down);
            order_up = inflatedView.findViewById(R.id.order_up);
            vehicleType = inflatedView.findViewById(R.id.vehicleType);
            user_tags = inflatedView.findViewById(R.id.user_tags);
            edit_button = inflatedView.findViewById(R.id.edit_button);
            instructions = inflatedView.findViewById(R.id.instructions);

            hide_show_all = inflatedView.findViewById(R.id.hide_show_all);
            list_options_box = inflatedView.findViewById(R.id.list_options_box);
            // Each tap runs through Animate.buttonPressCallback. The real action is posted from
            // that callback to the main handler, so dialogs are opened on the UI thread.
            hide_show_all.setOnClickListener(v -> Animate.buttonPressCallback(() ->
                    mapInstance.getMainThreadHandler().post(this::filterSortDialog), hide_show_all));
            show_line = inflatedView.findViewById(R.id.show_line);
            // The entity is updated in memory and the map line is added or removed at once, then
            // the change is persisted on the database executor. The notify call redraws rows that
            // reflect the flag.
            show_line.setOnClickListener(v -> {
                if (selectedLocation != null) {
                    selectedLocation.setShowLineOnMap(show_line.isChecked());
                    if (show_line.isChecked()) {
                        mapInstance.getGpxManager().addLocationLineOnMap(selectedLocation);
                    } else {
                        mapInstance.getGpxManager().removeLocationLineOnMap(selectedLocation);
                    }
                    // The id and checked state are copied into locals so the background write does
                    // not read selectedLocation, which another click may have replaced by the time
                    // the write runs.
                    long lineLocationId = selectedLocation.getId();
                    boolean lineChecked = show_line.isChecked();
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() ->
                            mapInstance.getDatabase().daoEntityLocations().updateShowLineOnMap(lineLocationId, lineChecked)
                    );
                    locationsListAdapter.notifyDataSetChanged();
                }
            });
            order_down.setOnClickListener(v -> Animate.buttonPressCallback(() ->
                    mapInstance.getMainThreadHandler().post(this::filterCatDialog), order_down));
            order_up.setOnClickListener(v -> Animate.buttonPressCallback(() ->
                    mapInstance.getMainThreadHandler().post(this::filterFloorType), order_up));
            vehicleType.setOnClickListener(v -> Animate.buttonPressCallback(() ->
                    mapInstance.getMainThreadHandler().post(this::filterVehicleType), vehicleType));
            user_tags.setOnClickListener(v -> Animate.buttonPressCallback(() ->
                    mapInstance.getMainThreadHandler().post(this::filterUserTags), user_tags));
            edit_button.setOnClickListener(v -> Animate.buttonPressCallback(() ->
                    mapInstance.getMainThreadHandler().post(this::startEdit), edit_button));
            minimize = inflatedView.findViewById(R.id.minimize);
            minimize.setOnClickListener(v -> Animate.buttonPressCallback(() ->
                    mapInstance.getMainThreadHandler().post(this::toggleMinimize), minimize));

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_1_text = inflatedView.findViewById(R.id.button_1_text);
            button_2 = inflatedView.findViewById(R.id.button_2);

            // The selected and unselected backgrounds are set by orientation, through the
            // is_landscape resource, before the press animation.
            button_1.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                // The panel is closed before the null check, so it closes even when nothing is
                // selected; a toast is shown in that case. With the trip planner active, the point
                // is added under the location's title. Otherwise a navigation-choice dialog is
                // opened for the coordinate.
                Animate.buttonPressCallback(() -> {
                    callingInterface.closeMyLocation(false);
                    if (selectedLocation != null) {
                        if (mapInstance.getTripPlannerState()) {
                            mapInstance.getTripPlannerManager().addNewPlannerPoint(new GeoPoint(selectedLocation.getLatitude(), selectedLocation.getLongitude()), selectedLocation.getTitle());
                        } else {
                            new NavigateChoiceDialog(mapInstance, new GeoPoint(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
                        }
                    } else {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_location_selected), Toast.LENGTH_SHORT).show();
                    }
                }, button_1);
            });
            button_2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                // Here returnToRootDialog is the show parameter captured when this listener was
                // created, that is, the value from the call that inflated the view, not the field
                // from later calls.
                Animate.buttonPressCallback(() -> callingInterface.closeMyLocation(returnToRootDialog), button_2);
            });

            LocationsList = inflatedView.findViewById(R.id.appsGrid);
            description = inflatedView.findViewById(R.id.description_input);
            location_image = inflatedView.findViewById(R.id.location_image);
            location_tags = inflatedView.findViewById(R.id.location_tags);
            // Long-presses on the detail fields start the matching LocationSaveEdit editing chain
            // for the selected entity. Returning true consumes the event, so no click follows.
            // These handlers are later replaced by setupLongPressEditing, or removed when a
            // favourite is selected.
            location_tags.setOnLongClickListener(v -> {
                if (selectedLocation != null) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainCategories(selectedLocation, false)),
                            location_tags);

                }
                return true;
            });
            location_tags2 = inflatedView.findViewById(R.id.location_tags2);
            location_tags2.setOnLongClickListener(v -> {
                if (selectedLocation != null) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainPhone(selectedLocation, false)),
                            location_tags2);

                }
                return true;
            });
            location_tags3 = inflatedView.findViewById(R.id.location_tags3);
            location_tags3.setOnLongClickListener(v -> {
                if (selectedLocation != null) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainGround(selectedLocation, false)),
                            location_tags3);

                }
                return true;
            });
            location_tags4 = inflatedView.findViewById(R.id.location_tags4);
            location_tags4.setOnLongClickListener(v -> {
                if (selectedLocation != null) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainUserTags(selectedLocation, false)),
                            location_tags4);

                }
                return true;
            });
            description.setOnLongClickListener(v -> {
                if (selectedLocation != null) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainDescription(selectedLocation, false)),
                            description);

                }
                return true;
            });
            // A tap on the phone field trims the number and does nothing when the number is null
            // or blank.
            location_tags2.setOnClickListener(v -> {
                if (selectedLocation != null) {
                    Animate.buttonPressCallback(() ->
                    {
                        try {
                            String phone = selectedLocation.getPhone();
                            if (phone != null)
                                phone = phone.trim();

                            if (phone == null || phone.isEmpty()) {
                                return;
                            }

                            // ACTION_CALL is used only when CALL_PHONE is granted. Otherwise
                            // ACTION_DIAL opens the dialer with the number filled in, without
                            // placing the call.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + phone));

                            // If starting the call throws, the inner catch falls back to the
                            // dialer. The outer catch swallows any remaining failure, including a
                            // failure to start the dialer itself.
                            try {
                                if (ContextCompat.checkSelfPermission(mapInstance.getContext(), Manifest.permission.CALL_PHONE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    mapInstance.getContext().startActivity(intent);
                                } else {
                                    // Fallback: open dialer
                                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                    dialIntent.setData(Uri.parse("tel:" + phone));
                                    mapInstance.getContext().startActivity(dialIntent);
                                }
                            } catch (Throwable ignored) {
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                dialIntent.setData(Uri.parse("tel:" + phone));
                                mapInstance.getContext().startActivity(dialIntent);
                            }
                        } catch (Throwable ignored) {
                        }
                    }, location_tags2);

                }
            });
            share_button = inflatedView.findViewById(R.id.share_button);
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::shareLocation), share_button));
            delete_button2 = inflatedView.findViewById(R.id.delete_button2);
            // Delete is offered through a two-button confirmation dialog. Nothing happens when no
            // location is selected.
            delete_button2.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (selectedLocation != null) {
                    dialogOutput output = pressedButton -> {
                        // The dialog is closed for either button, and the reference is cleared so
                        // a stale dialog is not closed twice.
                        if (confirmLocationDelete != null) {
                            confirmLocationDelete.close();
                            confirmLocationDelete = null;
                        }
                        // The pressed button is identified by comparing its label with the yes
                        // string, so it must be the same resource text that was passed as the
                        // first button below.
                        if (pressedButton.equals(mapInstance.getContext().getString(R.string.yes))) {
                            mapInstance.getLocationsManager().getMyLocationsManager().deleteMyLocation(selectedLocation);
                            // Computed before removal. Rows above the deleted one keep their
                            // indices, so selectedPosition - 1 still names the row just above it.
                            // For example, deleting row 3 selects row 2.
                            int newLoc = selectedPosition - 1;

                            // Remove deleted location
                            locationsLoaded.remove(selectedLocation);
                            // The entity is removed from both lists so a later refilter cannot
                            // bring it back. Clearing selectedLocation stops the actions from
                            // acting on the deleted row.
                            allLocations.remove(selectedLocation);
                            selectedLocation = null;

                            // Refresh list
                            if (locationsListAdapter != null)
                                locationsListAdapter.notifyDataSetChanged();

                            // Select another list item
                            if (newLoc >= 0) {
                                // Selection goes through performItemClick so the item listener
                                // refills the details pane and pans the map.
                                LocationsList.performItemClick(
                                        LocationsList.getAdapter().getView(newLoc, null, null),
                                        newLoc,
                                        LocationsList.getItemIdAtPosition(newLoc)
                                );
                            } else if (LocationsList.getChildCount() > 1) {
                                // Reached when the deleted row was row 0, so newLoc is -1. The new
                                // first row is clicked only while the list view holds more than
                                // one child view.
                                LocationsList.performItemClick(
                                        LocationsList.getAdapter().getView(0, null, null),
                                        0,
                                        0
                                );
                            }
                        }

                    };
                    // The result arrives later through output, which reads confirmLocationDelete;
                    // assigning it here lets that callback close this dialog.
                    confirmLocationDelete = mapInstance.getUiManager().getDialogManager().twoButtonDialog(output,
                            mapInstance.getContext().getResources().getString(R.string.location_manager_my_locations_delete_confirm_title),
                            mapInstance.getContext().getResources().getString(R.string.location_manager_my_locations_delete_confirm_message),
                            mapInstance.getContext().getResources().getString(R.string.yes),
                            mapInstance.getContext().getResources().getString(R.string.cancel),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.location_notification_icon),
                            true);
                }
            }), delete_button2));
        }
        // Hidden before the reload and re-attach so the fade-in below starts from an invisible
        // box.
        dialogBox.setVisibility(View.INVISIBLE);

        // Results from the database thread are posted back through this main-looper handler
        // because views may only be touched on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Load saved locations from RoomDB; the list is only built when there are any
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
            // This runs on the database executor, off the main thread.
            List<EntityLocations> readList = mapInstance.getDatabase().daoEntityLocations().getAllLocationsNotDeleted();

            // When the query returns nothing, loadLocationList is not called. The adapter stays
            // null, notifyChanges returns early, the instructions stay visible and any pending
            // selection keeps waiting.
            if (readList != null && !readList.isEmpty()) {
                mainHandler.post(() -> {
                    instructions.setVisibility(View.INVISIBLE);
                    loadLocationList(readList, position,loadPin);
                });
            }
        });

        // The label follows the trip planner state at the time show is called; it is not updated
        // while the panel is open.
        if(button_1_text!=null) {
            if (mapInstance.getTripPlannerState())
                button_1_text.setText(mapInstance.getContext().getString(R.string.location_manager_my_locations_add_to_planner));
            else
                button_1_text.setText(mapInstance.getContext().getString(R.string.map_long_press_point_navigate));
        }
        // addView throws if the child already has a parent, so the view is detached first; this
        // makes calling show while the panel is open safe.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);
        // Posted so the fade-in starts after the view has been attached.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);

        });
    }

    /**
     * Records the coordinate when it is non-null. show is called only when no view exists, with b
     * becoming returnToRootDialog. If the panel is already built, rows are not reloaded and only
     * the selection is attempted.
     */
    public void showAndSelectLocation(GeoPoint geoPoint, boolean b) {
        if(geoPoint!=null) {
            this.pendingSelectLat = geoPoint.getLatitude();
            this.pendingSelectLon = geoPoint.getLongitude();
            this.pendingSelect = true;
        }

        // Loading runs asynchronously, so the trySelectPendingLocation call below usually returns
        // early here, and loadLocationList applies the pending selection after the rows arrive.
        if (inflatedView == null) {
            show(0, b, false); // builds UI; pending select will be applied after load
        }

        // Try to select immediately if already built & loaded
        trySelectPendingLocation();
    }


    ///DRAWER ELEMENTS

    private ConstraintLayout button_1,button_2;
    private AppCompatTextView button_1_text, location_tags;
    private AppCompatTextView location_tags2, location_tags3, location_tags4;
    private ConstraintLayout widget_details_box;
    private ConstraintLayout list_options_box;
    private ConstraintLayout dialog_back;
    private ConstraintLayout dialog_content;
    private Space left_space;

    private AppCompatTextView description;
    private AppCompatTextView instructions;

    private AppCompatImageView location_image;

    private ConstraintLayout share_button,delete_button2;
    private ConstraintLayout hide_show_all, order_down, order_up, vehicleType, user_tags;
    private ConstraintLayout edit_button;
    private MaterialSwitch show_line;

    /**
     * Copies the rows into allLocations, mirrors them into locationsLoaded, applies the saved
     * filters and sort, then creates the adapter and row listeners on the first load only. On
     * later loads it just notifies the existing adapter.
     */
    private void loadLocationList(List<EntityLocations> locations, int firstLocation,boolean loadPin) {
        // Master list (allLocations)
        if (locations == null) {
            allLocations = new ArrayList<>();
        } else {
            allLocations = new ArrayList<>(locations);
        }

        // Displayed/filtered list (locationsLoaded)
        if (locationsLoaded == null)
            locationsLoaded = new ArrayList<>();
        // Filled in place so an existing adapter keeps the same backing list.
        locationsLoaded.clear();
        locationsLoaded.addAll(allLocations);

        // If filtering throws, locationsLoaded keeps the unfiltered copy from above. When rows
        // remain, this call also queues a click on row 0. That click runs after this method
        // returns, by which point the adapter below is set.
        try {
            applySavedFilters();
        } catch (Throwable ignored) {
        }

        // Reset so the queued automatic first click does not toggle the portrait details pane.
        firstTrackClicked = false;

        if (locationsListAdapter == null) {
            locationsListAdapter = new LocationsListAdapter(mapInstance.getContext(), R.layout.list_line_icon_icon_text_text, locationsLoaded,mapInstance,false);
            LocationsList.setAdapter(locationsListAdapter);
            LocationsList.setOnItemClickListener((parent, view, position, id) ->
            {
                // The toggle runs only in portrait, when not minimized, after the first automatic
                // selection, and with a previous selection. Tapping the selected row again shows
                // or hides the details pane; tapping another row opens it.
                if(selectedLocation!=null && locationsListAdapter!=null && !minimized && !mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape) && firstTrackClicked) {
                    if (selectedLocation != null) {
                        if (selectedLocation == locationsListAdapter.getItem(position))
                            toggleOptions();
                        else
                            setOptions(true);
                    }
                }


                // If the row yields null, the pane keeps its previous contents.
                selectedLocation = (EntityLocations) parent.getItemAtPosition(position);
                selectedPosition=position;

                if (selectedLocation != null) {


                    // Converts the HTML description to plain text, unifies line endings, trims
                    // each line and drops blank ones. For example, "A<br><br> B " becomes "A", ""
                    // and "B" after splitting, and is shown as "A\nB".
                    String rawDesc = (selectedLocation.getDescription() == null) ? "" : selectedLocation.getDescription();
                    String plain = HtmlCompat.fromHtml(rawDesc, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                    plain = plain.replace("\r\n", "\n").replace("\r", "\n");
                    String[] tokens = plain.split("\n");
                    StringBuilder buf = new StringBuilder();
                    for (String t : tokens) {
                        if (t == null)
                            continue;
                        t = t.trim();
                        if (t.isEmpty())
                            continue;
                        if (buf.length() > 0)
                            buf.append("\n");
                        buf.append(t);
                    }
                    plain = buf.toString().trim();
                    description.setText(plain);
                    // Each detail field is shown only when non-empty and set to GONE otherwise, so
                    // missing fields take up no space.
                    if (selectedLocation.getCategory() != null && !selectedLocation.getCategory().isEmpty()) {
                        location_tags.setVisibility(View.VISIBLE);
                        location_tags.setText(selectedLocation.getCategory());
                    } else {
                        location_tags.setVisibility(View.GONE);
                    }
                    if (selectedLocation.getPhone() != null && !selectedLocation.getPhone().isEmpty()) {
                        location_tags2.setVisibility(View.VISIBLE);
                        location_tags2.setText(selectedLocation.getPhone());
                    } else {
                        location_tags2.setVisibility(View.GONE);
                    }
                    if (selectedLocation.getGround() != null && !selectedLocation.getGround().isEmpty()) {
                        location_tags3.setVisibility(View.VISIBLE);
                        location_tags3.setText(selectedLocation.getGround());
                    } else {
                        location_tags3.setVisibility(View.GONE);
                    }
                    if (selectedLocation.getTags() != null && !selectedLocation.getTags().isEmpty()) {
                        location_tags4.setVisibility(View.VISIBLE);
                        location_tags4.setText(selectedLocation.getTags());

                    } else {
                        location_tags4.setVisibility(View.GONE);
                    }
                    // The icon comes from the first comma-separated category, trimmed: "Cave,
                    // Peak" gives "Cave". With no category the empty string is passed to getIcon.
                    String iconID ="";
                    try{
                        String cat=selectedLocation.getCategory();
                        if (cat != null) {
                            String[] catParts = cat.split(",");
                            if (catParts.length > 0) {
                                String firstCat = catParts[0];
                                if (firstCat != null) iconID = firstCat.trim();
                            }
                        }
                    }catch (Throwable ignored){

                    }
                    int imgID = MyLocationIcons.getIcon(iconID);
                    // This icon is the fallback, both for entries without an image and as the
                    // placeholder during a download.
                    String url = selectedLocation.getImage1_url();
                    if (url != null) {
                        url = url.trim();
                    }


                    // Clearing the tag makes any download still in flight for an earlier URL drop
                    // its result, because the posted callback compares the tag with its own URL.
                    if (url == null || url.isEmpty()) {
                        location_image.setTag(null);
                        location_image.setImageResource(imgID);

                    } else {
                        // A value that does not start with "http", which also covers "https", is
                        // treated as a path and prefixed with a fixed base address.
                        String fullUrl= selectedLocation.getImage1_url().trim();
                        if(!fullUrl.startsWith("http")){
                            fullUrl="https://media.example"+fullUrl;
                        }
                        loadLocationImageFromUrl(fullUrl, location_image, imgID);
                    }

                    // Each selection pans the map to the entry.
                    mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(selectedLocation.getLatitude(), selectedLocation.getLongitude()),false);

                    if (!minimized) {
                        if (firstTrackClicked) {
                            setBoxVisibility(false);
                        }
                    }

                    // setChecked does not fire the switch's click listener, so showing the stored
                    // state causes no database write.
                    show_line.setChecked(selectedLocation.getShowLineOnMap());

                    // FAVOURITES: hide editable UI elements
                    boolean isFav = selectedLocation.getIs_favorite();

                    // Favourites hide the edit and delete buttons and lose long-press editing.
                    // Non-favourites get the handlers reinstalled, because selecting a favourite
                    // earlier set them to null.
                    if (edit_button != null) {
                        edit_button.setVisibility(isFav ? View.GONE : View.VISIBLE);
                    }
                    if (delete_button2 != null) {
                        delete_button2.setVisibility(isFav ? View.GONE : View.VISIBLE);
                    }

                    // Disable long-press editing for favourites
                    if (isFav) {
                        if (location_tags != null)
                            location_tags.setOnLongClickListener(null);
                        if (location_tags2 != null)
                            location_tags2.setOnLongClickListener(null);
                        if (location_tags3 != null)
                            location_tags3.setOnLongClickListener(null);
                        if (location_tags4 != null)
                            location_tags4.setOnLongClickListener(null);
                        if (description != null)
                            description.setOnLongClickListener(null);
                    } else {
                        // Ensure listeners exist (safe even if already set)
                        setupLongPressEditing();
                    }
                }

            });

            // A long press on a row opens title editing for that row without changing the current
            // selection. Returning true consumes the event so no item click follows.
            LocationsList.setOnItemLongClickListener((parent, view, position, id) ->
            {
                if (parent.getItemAtPosition(position) != null) {
                    EntityLocations clickedLocation = (EntityLocations) parent.getItemAtPosition(position);
                    getLocationEdit().startChainTitle(clickedLocation, false, false);
                }
                return true;
            });
            // Queued so it runs after the current message, including the row-0 click queued by
            // applySavedFilters. In portrait it opens the details pane, or closes it when
            // returnToRootDialog is set. It then handles the marker-driven selection and any
            // pending selection.
            inflatedView.postDelayed(() -> {
                // Open or close the details box in portrait when the list has items
                if (!locationsLoaded.isEmpty()) {
                    if (!returnToRootDialog) {
                        if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            setOptions(true);
                        }
                    } else if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        setOptions(false);
                    }
                }
                // Runs only when loadPin is set and the map's location marker list is available
                // and not empty. The marker at index firstLocation is then matched to a row by
                // coordinate.
                if (locationsLoaded != null && !locationsLoaded.isEmpty() && loadPin && mapInstance.getLocationsManager().getMyLocationsManager().getMyLocationsOnMapItems()!=null && !mapInstance.getLocationsManager().getMyLocationsManager().getMyLocationsOnMapItems().getItemList().isEmpty() && (mapInstance.getLocationsManager().getMyLocationsManager().getMyLocationsOnMapItems().getItemList().size()>=firstLocation)
                ) {
                    MarkerInterface clickedItem=mapInstance.getLocationsManager().getMyLocationsManager().getMyLocationsOnMapItems().getItemList().get(firstLocation);

                    int foundPosition=-1;
                    for (EntityLocations location :locationsLoaded) {
                        if(Math.abs(location.getLatitude()-clickedItem.getPoint().getLatitude())<0.001){
                            if(Math.abs(location.getLongitude()-clickedItem.getPoint().getLongitude())<0.001){
                                // indexOf returns the first equal element, which is the row just
                                // matched.
                                foundPosition = locationsLoaded.indexOf(location);
                                break;
                            }
                        }
                    }
                    // Clicks, checks and scrolls to the matched row; without a match the row-0
                    // selection stands.
                    if(foundPosition>=0){
                        LocationsList.requestFocusFromTouch();
                        LocationsList.performItemClick(LocationsList.getAdapter().getView(foundPosition, null, null), foundPosition, LocationsList.getItemIdAtPosition(foundPosition));
                        LocationsList.getAdapter().getView(foundPosition,null,null).setActivated(true);
                        LocationsList.setItemChecked(foundPosition, true);
                        LocationsList.setSelectionFromTop(foundPosition, foundPosition);
                    }

                }
                // Apply any pending marker selection
                trySelectPendingLocation();
            }, 0);

        } else {
            // The adapter already backs locationsLoaded, so a notify is enough; the pending
            // selection is retried against the new rows.
            locationsListAdapter.notifyDataSetChanged();
            // Apply pending selection as well
            trySelectPendingLocation();
        }
    }


    /**
     * Returns early while nothing is pending, the list has no adapter, the list is empty or no row
     * matches. In each of those cases the flag stays set so a later load can retry.
     */
    private void trySelectPendingLocation() {
        if (!pendingSelect)
            return;
        if (LocationsList == null || LocationsList.getAdapter() == null)
            return;
        if (locationsLoaded == null || locationsLoaded.isEmpty())
            return;

        // Matching uses the current filtered and sorted list, so a location hidden by a filter can
        // never be selected this way.
        int index = findLocationIndexByLatLon(pendingSelectLat, pendingSelectLon);
        if (index < 0)
            return;

        // Posted so the click runs after pending adapter updates. Every condition is checked again
        // inside, because the list or flag may have changed before it runs.
        LocationsList.post(() -> {
            if (!pendingSelect)
                return;
            if (LocationsList == null || LocationsList.getAdapter() == null)
                return;
            if (LocationsList.getAdapter().getCount() <= index)
                return;

            LocationsList.requestFocusFromTouch();
            LocationsList.performItemClick(
                    LocationsList.getAdapter().getView(index, null, null),
                    index,
                    LocationsList.getItemIdAtPosition(index)
            );
            LocationsList.getAdapter().getView(index, null, null).setActivated(true);
            LocationsList.setItemChecked(index, true);
            LocationsList.setSelectionFromTop(index, index);
            // Marks the first selection as done, so later taps on this row may toggle the portrait
            // details pane.
            firstTrackClicked=true;
            pendingSelect = false;
        });
    }

    /**
     * Linear scan that returns the first row within tolerance on both axes, or -1 when none
     * matches or the list is empty. Null rows are skipped.
     */
    private int findLocationIndexByLatLon(double lat, double lon) {
        if (locationsLoaded == null || locationsLoaded.isEmpty())
            return -1;
        for (int i = 0; i < locationsLoaded.size(); i++) {
            EntityLocations pt = locationsLoaded.get(i);
            if (pt == null)
                continue;
            if (Math.abs(pt.getLatitude() - lat) < SELECT_MATCH_TOLERANCE &&
                    Math.abs(pt.getLongitude() - lon) < SELECT_MATCH_TOLERANCE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Portrait only; landscape leaves the layout unchanged. Hiding the details pane gives the list
     * a vertical weight of 90, and showing it gives the list 38 so the pane can take the rest.
     * showOptions records the state for toggleMinimize.
     */
    public void toggleOptions() {
        if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            if (showOptions) {
                showOptions = false;
                widget_details_box.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid, 90);
                constraintSet.applyTo(dialog_content);
            } else {
                showOptions = true;
                widget_details_box.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid, 38);
                constraintSet.applyTo(dialog_content);
            }
        }
    }
    /**
     * Same layout changes as toggleOptions, but sets the requested state. Calling it with the
     * current state re-applies the same weights.
     */
    public void setOptions(boolean status) {
        if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            if (!status) {
                showOptions = false;
                widget_details_box.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid, 90);
                constraintSet.applyTo(dialog_content);
            } else {
                showOptions = true;
                widget_details_box.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid, 38);
                constraintSet.applyTo(dialog_content);
            }
        }
    }

    /**
     * Every action handler checks selectedLocation for null before acting on it.
     */
    private boolean showOptions = false;
    private EntityLocations selectedLocation = null;

    public void setBoxVisibility(boolean make) {
        // No-op
    }


    /**
     * Nothing is shared when no location is selected.
     */
    private void shareLocation() {

        if (selectedLocation != null) {

            String lat = String.valueOf(selectedLocation.getLatitude());
            String lon = String.valueOf(selectedLocation.getLongitude());

            // The text is the title, a colon, then a map query link. The coordinates are formatted
            // with String.valueOf, so 45.5 and -73.25 appear as "q=45.5,-73.25".
            String msg = selectedLocation.getTitle() + ": https://maps.google.com/?q=" + lat + "," + lon;


            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sendIntent.setType("text/plain");

            // A chooser asks the user to pick the receiving app on every share.
            Intent shareIntent = Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app));

            mapInstance.getContext().startActivity(shareIntent);
        }
    }

    private LocationSaveEdit locationSaveEdit = null;

    /**
     * Creates a fresh LocationSaveEdit and replaces the cached one, so later getLocationEdit calls
     * return this instance.
     */
    private void startEdit() {
        if (selectedLocation != null) {
            locationSaveEdit = new LocationSaveEdit(mapInstance);
            locationSaveEdit.startChainTitle(selectedLocation, true, false);
        }
    }
    /**
     * Created lazily and then reused by all the long-press editing handlers.
     */
    public LocationSaveEdit getLocationEdit() {
        if (locationSaveEdit == null) {
            locationSaveEdit = new LocationSaveEdit(mapInstance);
        }
        return locationSaveEdit;
    }

    /**
     * Detaching and nulling the view makes the next show re-inflate and rewire it. Dropping the
     * adapter lets loadLocationList attach a new one to the new ListView. Only the in-memory image
     * cache is cleared here.
     */
    public void closeBox() {
        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
        locationsListAdapter = null;
        // Drop in-memory cached images
        IMAGE_CACHE.evictAll();
    }

    /**
     * Does nothing until the list has been built once.
     */
    public void notifyChanges() {
        if (locationsListAdapter == null)
            return;

        // Re-reads the rows off the main thread, then rebuilds the lists, filters and sort on the
        // main thread.
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
            // 1) Reload from DB (off the main thread)
            List<EntityLocations> reloaded = mapInstance.getDatabase().daoEntityLocations().getAllLocationsNotDeleted();

            // 2) Update UI state on main thread
            mapInstance.getMainThreadHandler().post(() -> {
                // Checked again because closeBox may have dropped the adapter while the query ran.
                if (locationsListAdapter == null)
                    return;

                // Update master list (allLocations)
                allLocations = (reloaded != null) ? new ArrayList<>(reloaded) : new ArrayList<>();

                // Update displayed list (locationsLoaded)
                locationsLoaded.clear();
                // Refilled in place because the adapter holds this list object.
                locationsLoaded.addAll(allLocations);

                try {
                    applySavedFilters();
                } catch (Throwable ignored) {
                }


                locationsListAdapter.notifyDataSetChanged();

                // 3) Restore the selection after the DB reload
                if (LocationsList != null && locationsListAdapter.getCount() > 0 && selectedPosition >= 0 && selectedPosition < locationsListAdapter.getCount()) {
                    // The selection is restored by position, not by entity, so a row that moved
                    // during sorting may bring a different entry into view. This click is posted
                    // after the row-0 click queued by applySavedFilters, so it wins.
                    final int restorePosition = selectedPosition;
                    LocationsList.post(() -> {
                        if (LocationsList.getAdapter() == null || restorePosition >= LocationsList.getAdapter().getCount())
                            return;
                        LocationsList.performItemClick(LocationsList.getAdapter().getView(restorePosition, null, null), restorePosition, LocationsList.getItemIdAtPosition(restorePosition));
                    });
                }
            });
        });
    }
    /**
     * While true, item clicks do not toggle the portrait details pane. Only toggleMinimize changes
     * it.
     */
    boolean minimized=false;
    /**
     * Opens a multi-select grid of fixed vehicle labels and does nothing while there are no
     * locations. Each item's id equals its label, so the saved set holds these exact labels, which
     * applySavedFilters compares with each entity's vehicle field.
     */
    private void filterVehicleType() {
        if (mapInstance == null || mapInstance.getContext() == null)
            return;
        if (allLocations == null || allLocations.isEmpty())
            return;

        // Each label doubles as the stored filter value, so changing the text here orphans saved
        // selections and changes matching.
        String[] vehicleOptions = new String[]{"Enduro Motorcycle",// 0
                "Adventure Motorcycle",// 1
                "ATV",// 2
                "SSV",// 3
                "4x4 Car / Pickup / Small Van",// 4
                "4x4 Big Vans / RV",// 5
                "Road Only Vehicle"// 6
        };

        // Reading a key stored with another type throws, so the catch falls back to no
        // preselection.
        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> saved;
        try {
            saved = prefs.getStringSet(PREF_MY_LOC_VEHICLE_FILTER, null);
        } catch (Throwable ignored) {
            saved = null;
        }

        // Copied so the dialog never modifies the set returned by getStringSet.
        HashSet<String> selectedPreselect = new HashSet<>();
        if (saved != null)
            selectedPreselect.addAll(saved);

        List<grid_selection.GridItem> gridItems = new ArrayList<>(vehicleOptions.length);
        for (String v : vehicleOptions) {
            int iconID = R.drawable.icon_vehicle_car; // fallback
            switch (v) {
                case "Adventure Motorcycle" -> iconID = R.drawable.icon_vehicle_adventure_bike;
                case "Enduro Motorcycle" -> iconID = R.drawable.icon_vehicle_enduro_bike;
                case "ATV" -> iconID = R.drawable.icon_vehicle_atv;
                case "SSV" -> iconID = R.drawable.icon_vehicle_ssv;
                case "4x4 Big Vans / RV" -> iconID = R.drawable.icon_vehicle_van;
                case "4x4 Car / Pickup / Small Van" -> iconID = R.drawable.icon_vehicle_jeep;
                case "Road Only Vehicle" -> iconID = R.drawable.icon_vehicle_car;
            }

            gridItems.add(new grid_selection.GridItem(v, v, AppCompatResources.getDrawable(mapInstance.getContext(), iconID)));
        }

        String btnOk = mapInstance.getContext().getString(android.R.string.ok);
        String btnCancel = mapInstance.getContext().getString(android.R.string.cancel);

        // A one-element array lets the anonymous callback close the dialog that is created after
        // it, because captured locals must be effectively final.
        final DMDDialog[] dialogRef = new DMDDialog[1];

        grid_selection.GridSelectionOutput output = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String buttonCode, List<grid_selection.GridItem> selectedItems) {
                if (dialogRef[0] != null) {
                    dialogRef[0].close();
                    dialogRef[0] = null;
                }

                // Only OK saves; any other button just closes the dialog. The filter is applied at
                // once, which also updates the button highlights and reselects row 0.
                if (buttonCode != null && buttonCode.equals(btnOk)) {
                    Set<String> selected = new HashSet<>();
                    if (selectedItems != null) {
                        for (grid_selection.GridItem vehicle : selectedItems) {
                            if (vehicle == null)
                                continue;
                            String v = vehicle.getId();
                            if (v != null)
                                selected.add(v);

                        }
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    // An empty selection removes the key, which applySavedFilters treats the same
                    // as no filter.
                    if (selected.isEmpty())
                        editor.remove(PREF_MY_LOC_VEHICLE_FILTER);
                    else
                        editor.putStringSet(PREF_MY_LOC_VEHICLE_FILTER, selected);

                    editor.apply();

                    applySavedFilters();
                }
            }
        };

        dialogRef[0] = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                output,
                btnOk,
                btnCancel,
                gridItems,
                selectedPreselect,
                null,
                false,
                false,
                true
        );
    }

    /**
     * Builds the tag choices from all locations, not just the visible ones, so a tag stays
     * selectable while other filters hide its entries. A toast is shown when no entry has tags.
     */
    private void filterUserTags() {
        if (mapInstance == null || mapInstance.getContext() == null)
            return;
        if (allLocations == null || allLocations.isEmpty())
            return;

        // Tags are split on commas, trimmed and de-duplicated case-sensitively, so "Water" and
        // "water" both appear as choices.
        HashSet<String> uniqueTags = new HashSet<>();

        for (EntityLocations loc : allLocations) {
            if (loc == null)
                continue;

            String tagsStr = loc.getTags();
            if (tagsStr == null)
                continue;
            tagsStr = tagsStr.trim();
            if (tagsStr.isEmpty())
                continue;

            // Split by comma
            try {

                String[] parts = tagsStr.split(",");
                for (String p : parts) {
                    if (p == null)
                        continue;
                    String t = p.trim();
                    if (!t.isEmpty())
                        uniqueTags.add(t);
                }
            } catch (Throwable ignored) {
                // Fallback: treat whole string as a single tag
                uniqueTags.add(tagsStr);
            }
        }

        if (uniqueTags.isEmpty()) {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.location_manager_my_locations_no_user_tags), Toast.LENGTH_SHORT).show();
            return;
        }

        // Sorted case-insensitively for display. For example, "hike, Water" and "camp" give camp,
        // hike, Water.
        ArrayList<String> tags = new ArrayList<>(uniqueTags);
        tags.sort((a, b) -> {
            String aa = (a != null) ? a.trim() : "";
            String bb = (b != null) ? b.trim() : "";
            return aa.compareToIgnoreCase(bb);
        });

        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> saved;
        try {
            saved = prefs.getStringSet(PREF_MY_LOC_USER_TAGS_FILTER, null);
        } catch (Throwable ignored) {
            saved = null;
        }

        HashSet<String> selectedPreselect = new HashSet<>();
        if (saved != null)
            selectedPreselect.addAll(saved);

        String btnOk = mapInstance.getContext().getString(android.R.string.ok);
        String btnCancel = mapInstance.getContext().getString(android.R.string.cancel);

        final DMDDialog[] dialogRef = new DMDDialog[1];

        tag_selection.TagSelectionOutput output = new tag_selection.TagSelectionOutput() {
            @Override
            public void pressedButton(String buttonCode, List<String> selectedTags) {
                if (dialogRef[0] != null) {
                    dialogRef[0].close();
                    dialogRef[0] = null;
                }

                if (buttonCode != null && buttonCode.equals(btnOk)) {
                    HashSet<String> selected = new HashSet<>();
                    if (selectedTags != null) {
                        for (String t : selectedTags) {
                            if (t == null)
                                continue;
                            String tt = t.trim();
                            if (!tt.isEmpty())
                                selected.add(tt);
                        }
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    if (selected.isEmpty())
                        editor.remove(PREF_MY_LOC_USER_TAGS_FILTER);
                    else
                        editor.putStringSet(PREF_MY_LOC_USER_TAGS_FILTER, selected);

                    editor.apply();

                    applySavedFilters();
                }
            }
        };

        dialogRef[0] = mapInstance.getUiManager().getDialogManager().tagSelectionDialog(output, btnOk, btnCancel, tags, selectedPreselect, null, false, true);
    }
    /**
     * Same flow as filterVehicleType, over four fixed ground labels. The selected labels are
     * compared with each entity's ground field, ignoring case.
     */
    private void filterFloorType() {
        if (mapInstance == null || mapInstance.getContext() == null)
            return;
        if (allLocations == null || allLocations.isEmpty())
            return;

        // The labels are the stored values, so their text must match what the editor writes into
        // the ground field.
        String[] floorOptions = new String[]{"Paved",// 0
                "Unpaved - Easy / Compacted",// 1
                "Unpaved - Medium / Loosened",// 2
                "Unpaved - Hard / Very Soft"// 3
        };

        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> saved;
        try {
            saved = prefs.getStringSet(PREF_MY_LOC_GROUND_FILTER, null);
        } catch (Throwable ignored) {
            saved = null;
        }

        HashSet<String> selectedPreselect = new HashSet<>();
        if (saved != null)
            selectedPreselect.addAll(saved);

        List<grid_selection.GridItem> gridItems = new ArrayList<>(floorOptions.length);
        for (String v : floorOptions) {
            int iconID = R.drawable.road_icon; // fallback
            switch (v) {
                case "Paved" -> iconID = R.drawable.road_icon;
                case "Unpaved - Easy / Compacted" -> iconID = R.drawable.icon_dirt_green;
                case "Unpaved - Medium / Loosened" -> iconID = R.drawable.icon_dirt_orange;
                case "Unpaved - Hard / Very Soft" -> iconID = R.drawable.icon_dirt_red;
            }

            gridItems.add(new grid_selection.GridItem(v, v, AppCompatResources.getDrawable(mapInstance.getContext(), iconID)));
        }

        String btnOk = mapInstance.getContext().getString(android.R.string.ok);
        String btnCancel = mapInstance.getContext().getString(android.R.string.cancel);

        final DMDDialog[] dialogRef = new DMDDialog[1];

        grid_selection.GridSelectionOutput output = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String buttonCode, List<grid_selection.GridItem> selectedItems) {
                if (dialogRef[0] != null) {
                    dialogRef[0].close();
                    dialogRef[0] = null;
                }

                if (buttonCode != null && buttonCode.equals(btnOk)) {
                    Set<String> selected = new HashSet<>();
                    if (selectedItems != null) {
                        for (grid_selection.GridItem floor : selectedItems) {
                            if (floor == null)
                                continue;
                            String v = floor.getId();
                            if (v != null)
                                selected.add(v);
                        }
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    if (selected.isEmpty())
                        editor.remove(PREF_MY_LOC_GROUND_FILTER);
                    else
                        editor.putStringSet(PREF_MY_LOC_GROUND_FILTER, selected);

                    editor.apply();

                    applySavedFilters();
                }
            }
        };

        dialogRef[0] = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                output,
                btnOk,
                btnCancel,
                gridItems,
                selectedPreselect,
                null,
                false,
                false,
                true
        );
    }


    /**
     * Same flow as the other grid filters. Each category's icon comes from MyLocationIcons, and
     * selected categories match any comma-separated part of an entity's category.
     */
    private void filterCatDialog() {
        if (mapInstance == null || mapInstance.getContext() == null)
            return;
        if (allLocations == null || allLocations.isEmpty())
            return;

        // 23 categories
        String[] categories = new String[]{"Fuel Station", "Restaurant", "Accommodation", "View Point", "Cave", "Campground", "Peak", "Wild Camping Spot", "Water Source", "Picnic Area", "River or Lake Side", "Historic / Ruins", "Monument", "Natural Highlight", "Motorcycle & Car Parking", "RV Parking", "Swim (Lake / River / Beach)", "Start of a Good Trail", "Other (will not be public)",
                "Fence (will not be public)",
                "Home (will not be public)",
                "Work (will not be public)",
                "Danger (will not be public)"
        };

        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> saved;
        try {
            saved = prefs.getStringSet(PREF_MY_LOC_CAT_FILTER, null);
        } catch (Throwable ignored) {
            saved = null;
        }

        HashSet<String> selectedPreselect = new HashSet<>();
        if (saved != null)
            selectedPreselect.addAll(saved);

        // Build grid items (title=category; icon=MyLocationIcons.getIcon(category))
        List<grid_selection.GridItem> gridItems = new ArrayList<>(categories.length);
        // Title and id are both the category text, so the saved set holds these exact strings.
        for (String cat : categories) {
            int iconId = MyLocationIcons.getIcon(cat);
            gridItems.add(new grid_selection.GridItem(cat,
                    cat,
                    AppCompatResources.getDrawable(mapInstance.getContext(), iconId)));
        }

        String btnOk = mapInstance.getContext().getString(android.R.string.ok);
        String btnCancel = mapInstance.getContext().getString(android.R.string.cancel);

        final DMDDialog[] dialogRef = new DMDDialog[1];

        grid_selection.GridSelectionOutput output = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String buttonCode, List<grid_selection.GridItem> selectedItems) {
                if (dialogRef[0] != null) {
                    dialogRef[0].close();
                    dialogRef[0] = null;
                }

                if (buttonCode != null && buttonCode.equals(btnOk)) {
                    Set<String> selected = new HashSet<>();
                    if (selectedItems != null) {
                        for (grid_selection.GridItem c : selectedItems) {
                            if (c == null)
                                continue;
                            String v = c.getId();
                            if (v != null)
                                selected.add(v);
                        }
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    if (selected.isEmpty())
                        editor.remove(PREF_MY_LOC_CAT_FILTER);
                    else
                        editor.putStringSet(PREF_MY_LOC_CAT_FILTER, selected);

                    editor.apply();

                    applySavedFilters();
                }
            }
        };

        dialogRef[0] = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                output,
                btnOk,
                btnCancel,
                gridItems,
                selectedPreselect,
                null,
                false,
                false,
                true
        );
    }
    /**
     * Lets the user pick one sort order. It is disabled when the filtered list is empty, so
     * filters that hide every row also block sorting.
     */
    private void filterSortDialog() {
        if (mapInstance == null || mapInstance.getContext() == null) return;

        // Filter (sort) is disabled if there are no items to sort
        if (locationsLoaded == null || locationsLoaded.isEmpty()) return;

        String btnOk = mapInstance.getContext().getString(android.R.string.ok);
        String btnCancel = mapInstance.getContext().getString(android.R.string.cancel);

        final DMDDialog[] dialogRef = new DMDDialog[1];

        // The position in this array is the value stored under the filter key and the case number
        // in applyFilter, so reordering the entries changes what saved preferences mean.
        String[] sortOptions = new String[]{
                "By Distance to Me (closer)",
                "By Distance to Me (further)",
                "Alphabetically",
                "By Creation Date (new first)",
                "By Creation Date (older first)",
                "Shown on Map (enabled first)",
                "HUB Public (enabled first)"
        };

        SharedPreferences prefs = mapInstance.getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // An out-of-range stored value falls back to 0, the closest-first sort.
        int selectedIndex = prefs.getInt(PREF_MY_LOC_FILTER, 0);
        if (selectedIndex < 0 || selectedIndex >= sortOptions.length)
            selectedIndex = 0;

        ArrayList<String> optionsList = new ArrayList<>(sortOptions.length);
        for (String opt : sortOptions)
            optionsList.add(opt);

        HashSet<String> selectedPreselect = new HashSet<>();
        if (selectedIndex >= 0 && selectedIndex < sortOptions.length)
            selectedPreselect.add(sortOptions[selectedIndex]);

        tag_selection.TagSelectionOutput output = new tag_selection.TagSelectionOutput() {
            @Override
            public void pressedButton(String buttonCode, List<String> selectedItems) {
                if (dialogRef[0] != null) {
                    dialogRef[0].close();
                    dialogRef[0] = null;
                }

                if (buttonCode == null || !buttonCode.equals(btnOk))
                    return;

                // Only the first returned item is used; nothing changes when the list is empty.
                String selectedItem = null;
                if (selectedItems != null && !selectedItems.isEmpty())
                    selectedItem = selectedItems.get(0);

                if (selectedItem == null)
                    return;

                // Maps the chosen label back to its array index by exact string comparison.
                int idx = -1;
                for (int i = 0; i < sortOptions.length; i++) {
                    if (selectedItem.equals(sortOptions[i])) {
                        idx = i;
                        break;
                    }
                }
                if (idx < 0)
                    return;

                // Persist filter choice
                prefs.edit().putInt(PREF_MY_LOC_FILTER, idx).apply();

                // Apply to current master list (do NOT reload from DB)
                applySavedFilters();
            }
        };

        dialogRef[0] = mapInstance.getUiManager()
                .getDialogManager()
                .tagSelectionDialog(
                        output,
                        btnOk,
                        btnCancel,
                        optionsList,
                        selectedPreselect,
                        null,
                        true,
                        true
                );
    }
    /**
     * Rebuilds locationsLoaded from allLocations. An entry is kept only when it passes every
     * active filter, while any one value in a filter's set is enough for that filter. It then
     * sorts, refreshes the buttons and list, and either clears the details pane or auto-selects
     * row 0.
     */
    private void applySavedFilters() {
        if (allLocations == null)
            allLocations = new ArrayList<>();
        if (locationsLoaded == null)
            locationsLoaded = new ArrayList<>();

        // read saved filter sets (from the filter dialogs)
        Set<String> catSel = null;
        Set<String> groundSel = null;
        Set<String> vehicleSel = null;
        Set<String> userTags = null;

        try {
            SharedPreferences prefs = mapInstance.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            catSel = prefs.getStringSet(PREF_MY_LOC_CAT_FILTER, null);
            groundSel = prefs.getStringSet(PREF_MY_LOC_GROUND_FILTER, null);
            vehicleSel = prefs.getStringSet(PREF_MY_LOC_VEHICLE_FILTER, null);
            userTags = prefs.getStringSet(PREF_MY_LOC_USER_TAGS_FILTER, null);
        } catch (Throwable ignored) {
        }

        // An empty saved set counts the same as a missing one, meaning that filter is off.
        boolean hasCatFilter = catSel != null && !catSel.isEmpty();
        boolean hasGroundFilter = groundSel != null && !groundSel.isEmpty();
        boolean hasVehicleFilter = vehicleSel != null && !vehicleSel.isEmpty();
        boolean hasUserTagFilter = userTags != null && !userTags.isEmpty();
        // A filled background marks a filter button whose filter is active, and an outlined one
        // marks it inactive.
        if (user_tags != null) {
            if (hasUserTagFilter)
                user_tags.setBackgroundResource(R.drawable.global_box_fill_accent);
            else
                user_tags.setBackgroundResource(R.drawable.global_box_contour_accent_dark_closed);
        }

        if (order_down != null) {

            if (hasCatFilter)
                order_down.setBackgroundResource(R.drawable.global_box_fill_accent);
            else
                order_down.setBackgroundResource(R.drawable.global_box_contour_accent_dark_closed);
        }

        if (order_up != null) {
            if (hasGroundFilter)
                order_up.setBackgroundResource(R.drawable.global_box_fill_accent);
            else
                order_up.setBackgroundResource(R.drawable.global_box_contour_accent_dark_closed);
        }

        if (vehicleType != null) {
            if (hasVehicleFilter)
                vehicleType.setBackgroundResource(R.drawable.global_box_fill_accent);
            else
                vehicleType.setBackgroundResource(R.drawable.global_box_contour_accent_dark_closed);
        }
        // build filtered list
        locationsLoaded.clear();
        // allLocations is filtered into the cleared list, so each call starts from the full
        // unfiltered rows.
        for (EntityLocations loc : allLocations) {
            if (loc == null)
                continue;

            // category filter
            if (hasCatFilter) {
                // With a category filter active, entries without a category are excluded. A match
                // is either the whole trimmed value or any comma-separated part, compared
                // case-sensitively: "Cave, Peak" passes {"Peak"} but not {"peak"}.
                String cat = loc.getCategory();
                if (cat == null)
                    cat = "";
                cat = cat.trim();
                if (cat.isEmpty())
                    continue;

                try {
                    if (catSel.contains(cat)) {
                        // ok
                    } else {
                        // handle CSV or multiple categories in the location category field
                        String[] parts = cat.split(",");
                        boolean match = false;
                        for (String p : parts) {
                            if (p == null)
                                continue;
                            String pp = p.trim();
                            if (pp.isEmpty())
                                continue;
                            if (catSel.contains(pp)) {
                                match = true;
                                break;
                            }
                        }
                        if (!match)
                            continue;
                    }
                } catch (Throwable ignored) {
                    // An exception while matching excludes the entry.
                    continue;
                }
            }

            // ground filter
            if (hasGroundFilter) {
                // Ground is not split on commas. It matches the whole trimmed value exactly, or
                // any saved value ignoring case and surrounding spaces.
                String gnd = loc.getGround();
                if (gnd == null)
                    gnd = "";
                gnd = gnd.trim();
                if (gnd.isEmpty())
                    continue;

                try {
                    if (groundSel.contains(gnd)) {
                        // ok
                    } else {
                        // case-insensitive compare
                        boolean ok = false;
                        for (String g : groundSel) {
                            if (g == null)
                                continue;
                            if (g.trim().equalsIgnoreCase(gnd)) {
                                ok = true;
                                break;
                            }
                        }
                        if (!ok)
                            continue;
                    }
                } catch (Throwable ignored) {
                    continue;
                }
            }

            // vehicle filter
            if (hasVehicleFilter) {
                // Vehicle matches the whole value, or any comma-separated part either exactly or
                // ignoring case. For example, "ATV, ssv" passes {"SSV"} through the second part.
                String veh = loc.getVehicle();
                if (veh == null)
                    veh = "";
                veh = veh.trim();
                if (veh.isEmpty())
                    continue;

                // If the matching throws, okVeh keeps whatever value it had reached, so the entry
                // is kept only if a match was already found.
                boolean okVeh = false;
                try {
                    if (vehicleSel.contains(veh)) {
                        okVeh = true;
                    } else {
                        // vehicle field can be CSV
                        String[] parts = veh.split(",");
                        for (String p : parts) {
                            if (p == null)
                                continue;
                            String pp = p.trim();
                            if (pp.isEmpty())
                                continue;

                            if (vehicleSel.contains(pp)) {
                                okVeh = true;
                                break;
                            }

                            // fallback: case-insensitive
                            for (String s : vehicleSel) {
                                if (s == null)
                                    continue;
                                if (s.trim().equalsIgnoreCase(pp)) {
                                    okVeh = true;
                                    break;
                                }
                            }
                            if (okVeh)
                                break;
                        }
                    }
                } catch (Throwable ignored) {
                }

                if (!okVeh)
                    continue;
            }
            // User tags use the same rules as vehicles: the whole value, or any comma-separated
            // part exactly or ignoring case.
            if (hasUserTagFilter) {
                String tag = loc.getTags();
                if (tag == null)
                    tag = "";
                tag = tag.trim();
                if (tag.isEmpty())
                    continue;

                boolean okTag = false;
                try {
                    if (userTags.contains(tag)) {
                        okTag = true;
                    } else {
                        // user tags may be CSV
                        String[] parts = tag.split(",");
                        for (String p : parts) {
                            if (p == null)
                                continue;
                            String pp = p.trim();
                            if (pp.isEmpty())
                                continue;

                            if (userTags.contains(pp)) {
                                okTag = true;
                                break;
                            }

                            // fallback: case-insensitive
                            for (String s : userTags) {
                                if (s == null)
                                    continue;
                                if (s.trim().equalsIgnoreCase(pp)) {
                                    okTag = true;
                                    break;
                                }
                            }
                            if (okTag)
                                break;
                        }
                    }
                } catch (Throwable ignored) {
                }

                if (!okTag)
                    continue;
            }
            locationsLoaded.add(loc);
        }

        // Falls back to sort 0 when the preference cannot be read.
        int sortIdx = 0;
        try {
            SharedPreferences prefs = mapInstance.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            sortIdx = prefs.getInt(PREF_MY_LOC_FILTER, 0);
        } catch (Throwable ignored) {
        }

        // Sorting runs on the filtered list only, after filtering, so hidden entries are never
        // sorted.
        applyFilter(sortIdx);

        // refresh ui
        if (locationsListAdapter != null)
            locationsListAdapter.notifyDataSetChanged();

        // manage right panel ("0 items" handling)
        if (locationsLoaded.isEmpty()) {
            // With no visible rows, the instructions are shown, the selection is cleared and the
            // pane is reset to the default icon with every field hidden, so the action handlers
            // find no selection.
            if (instructions != null)
                instructions.setVisibility(View.VISIBLE);

            selectedLocation = null;
            try {
                if (description != null)
                    description.setText("");
                if (location_tags != null)
                    location_tags.setVisibility(View.GONE);
                if (location_tags2 != null)
                    location_tags2.setVisibility(View.GONE);
                if (location_tags3 != null)
                    location_tags3.setVisibility(View.GONE);
                if (location_tags4 != null)
                    location_tags4.setVisibility(View.GONE);
                if (location_image != null) {
                    location_image.setTag(null);
                    location_image.setImageResource(R.drawable.location_notification_icon);
                }
            } catch (Throwable ignored) {
            }
        } else {
            // With visible rows, row 0 is clicked from a posted task so the pane and map follow
            // the first entry. Because every call does this, changing a filter or sort replaces
            // the previous selection.
            if (instructions != null)
                instructions.setVisibility(View.INVISIBLE);

            // auto-select first item (same behavior as initial load)
            try {
                // firstTrackClicked is set only after the click, so that click does not toggle the
                // portrait details pane.
                LocationsList.post(() -> {
                    if (LocationsList == null) {
                        firstTrackClicked = true;
                    }
                    if (LocationsList == null || LocationsList.getAdapter() == null)
                        return;
                    if (LocationsList.getAdapter().getCount() <= 0)
                        return;
                    LocationsList.requestFocusFromTouch();
                    LocationsList.performItemClick(LocationsList.getAdapter().getView(0, null, null), 0, LocationsList.getItemIdAtPosition(0));
                    LocationsList.setItemChecked(0, true);
                    LocationsList.setSelectionFromTop(0, 0);
                    Log.v("GPXAdapterCheck", "Performed Click 3");
                    firstTrackClicked = true;
                });
            } catch (Throwable ignored) {
            }
        }
    }
    /**
     * Sorts locationsLoaded in place. An unknown index leaves the order produced by filtering,
     * which follows allLocations.
     */
    private void applyFilter(int filterIndex) {
        if (locationsLoaded == null || locationsLoaded.isEmpty())
            return;

        // If the map's location cannot be read, me stays null and the two distance sorts leave the
        // order unchanged.
        GeoPoint me = null;
        try {
            me = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
        } catch (Throwable ignored) {
        }

        switch (filterIndex) {
            // Each comparison computes both distances with distanceMeters. For example, entries 2
            // km and 500 m from the user end up in the order 500 m, then 2 km.
            case 0 -> { // Distance to me (closer)
                if (me != null) {
                    double latRef = me.getLatitude();
                    double lonRef = me.getLongitude();
                    locationsLoaded.sort((a, b) -> {
                        try {
                            double da = distanceMeters(latRef, lonRef, a.getLatitude(), a.getLongitude());
                            double db = distanceMeters(latRef, lonRef, b.getLatitude(), b.getLongitude());
                            return Double.compare(da, db);
                        } catch (Throwable ignored) {
                            return 0;
                        }
                    });
                }
            }
            case 1 -> { // Distance to me (further)
                if (me != null) {
                    double latRef = me.getLatitude();
                    double lonRef = me.getLongitude();
                    locationsLoaded.sort((a, b) -> {
                        try {
                            double da = distanceMeters(latRef, lonRef, a.getLatitude(), a.getLongitude());
                            double db = distanceMeters(latRef, lonRef, b.getLatitude(), b.getLongitude());
                            return Double.compare(db, da);
                        } catch (Throwable ignored) {
                            return 0;
                        }
                    });
                }
            }
            case 2 -> { // Alphabetically
                locationsLoaded.sort((a, b) -> {
                    String ta = (a != null && a.getTitle() != null) ? a.getTitle().trim() : "";
                    String tb = (b != null && b.getTitle() != null) ? b.getTitle().trim() : "";
                    return ta.compareToIgnoreCase(tb);
                });
            }
            // Orders by id descending, so higher ids come first.
            case 3 -> // Creation date (new first)
                locationsLoaded.sort((a, b) -> {
                    try {
                        return Long.compare(b.getId(), a.getId());
                    } catch (Throwable ignored) {
                        return 0;
                    }
                });
            // Orders by id ascending.
            case 4 -> // Creation date (older first)
                locationsLoaded.sort((a, b) -> {
                    try {
                        return Long.compare(a.getId(), b.getId());
                    } catch (Throwable ignored) {
                        return 0;
                    }
                });
            // List.sort is stable, so within the shown and hidden groups the earlier order is
            // kept.
            case 5 -> // Shown on map first (shown = true)
                locationsLoaded.sort((a, b) -> {
                    try {
                        boolean av = (a != null && a.getShowOnMap());
                        boolean bv = (b != null && b.getShowOnMap());
                        if (av == bv)
                            return 0;
                        // true first
                        return av ? -1 : 1;
                    } catch (Throwable ignored) {
                        return 0;
                    }
                });
            // Same two-group ordering as case 5, using the public flag instead.
            case 6 -> // HUB public first (public = true)
                locationsLoaded.sort((a, b) -> {
                    try {
                        boolean ap = (a != null && a.getPublic());
                        boolean bp = (b != null && b.getPublic());
                        if (ap == bp)
                            return 0;
                        // true first
                        return ap ? -1 : 1;
                    } catch (Throwable ignored) {
                        return 0;
                    }
                });
        }

        // make list show the new order
        if (locationsListAdapter != null)
            locationsListAdapter.notifyDataSetChanged();
    }


    /**
     * Crops the largest centred square and masks it to a circle with antialiasing. For a 300x200
     * source, size is 200, x is 50 and y is 0, giving a 200x200 output with transparent corners. A
     * source with a zero dimension is returned unchanged.
     */
    private static Bitmap circleCrop(Bitmap src) {
        if (src == null)
            return null;
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0)
            return src;

        int size = Math.min(w, h);
        int x = (w - size) / 2;
        int y = (h - size) / 2;

        Bitmap cropped;
        try {
            cropped = Bitmap.createBitmap(src, x, y, size, size);
        } catch (Throwable ignored) {
            // If crop fails, draw the uncropped source instead
            cropped = src;
            size = Math.min(src.getWidth(), src.getHeight());
        }

        // ARGB_8888 keeps an alpha channel, so the area outside the oval stays transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The shader samples the square from the origin, so it maps pixel for pixel onto the
        // output of the same size.
        BitmapShader shader = new BitmapShader(cropped, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);

        android.graphics.RectF rect = new android.graphics.RectF(0, 0, size, size);
        canvas.drawOval(rect, paint);

        return output;
    }

    /**
     * Tries, in order, a file in the app cache directory, the memory cache, then a background
     * download, with fallbackImg shown in the meantime. The view's tag holds the URL it currently
     * wants, so late results for other URLs are discarded.
     */
    private void loadLocationImageFromUrl(String urlString, AppCompatImageView imageView, int fallbackImg) {
        if (imageView == null)
            return;

        if (urlString == null) {
            imageView.setTag(null);
            imageView.setImageResource(fallbackImg);
            return;
        }
        // 0) Fast path from our own cache first (no network)
        try {
            // The file name comes from the trimmed URL's String.hashCode, under the
            // location_images cache folder. A file hit is decoded and cropped on the calling
            // thread and is not added to the memory cache.
            String norm0 = urlString.trim();
            if (!norm0.isEmpty()) {
                File dir0 = new File(mapInstance.getContext().getCacheDir(), "location_images");
                File cached0 = new File(dir0, "img_" + norm0.hashCode() + ".bin");

                if (cached0.exists() && cached0.length() > 0) {
                    Bitmap diskBmp = BitmapFactory.decodeFile(cached0.getAbsolutePath());
                    if (diskBmp != null) {
                        imageView.setImageBitmap(circleCrop(diskBmp));
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 1) Normalize URL
        String normalized = urlString.trim();
        // A blank URL shows the fallback and clears the tag, so no later download result can
        // overwrite it.
        if (normalized.isEmpty()) {
            imageView.setTag(null);
            imageView.setImageResource(fallbackImg);
            return;
        }

        // Bind view to URL so we don't set old images into recycled views
        imageView.setTag(normalized);

        // 2) Immediate cache hit
        Bitmap cached = IMAGE_CACHE.get(normalized);
        // Bitmaps in the memory cache are already cropped, so they are shown as they are.
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // 3) Set placeholder while loading
        imageView.setImageResource(fallbackImg);

        // 4) Async download (NO main-thread networking)
        IMAGE_EXECUTOR.execute(() -> {
            // Runs on the single image thread with a 6 s connect timeout and an 8 s read timeout,
            // following redirects. Any failure leaves bmp null, and a failure is not cached, so
            // selecting the entry again retries.
            Bitmap bmp = null;

            HttpURLConnection conn = null;
            try {
                URL url = new URL(normalized);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
                conn.setInstanceFollowRedirects(true);
                conn.connect();

                try (InputStream is = conn.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(is);
                }
            } catch (Throwable ignored) {
                // Decoding returns null for data that is not an image, which is handled the same
                // as a network failure.
                bmp = null;
            }
            try {
                if (conn != null)
                    conn.disconnect();
            } catch (Throwable ignored2) {
            }

            // Cropping and caching happen here off the main thread, so the UI thread only sets the
            // result.
            if (bmp != null) {
                bmp = circleCrop(bmp);
            }

            if (bmp != null) {
                IMAGE_CACHE.put(normalized, bmp);
            }

            final Bitmap finalBmp = bmp;

            // 5) Apply on UI thread only if still bound to same URL
            imageView.post(() -> {
                // If the view's tag no longer equals this URL, another selection has taken the
                // view and this result is discarded.
                Object tag = imageView.getTag();
                if (!normalized.equals(tag))
                    return; // view reused

                if (finalBmp != null) {
                    imageView.setImageBitmap(finalBmp);
                } else {
                    imageView.setImageResource(fallbackImg);
                }
            });
        });
    }
    /**
     * Great-circle distance in metres on a sphere of radius 6,371,000 m, using the haversine form.
     * For example, one degree of latitude at the same longitude gives c of about 0.017453 rad,
     * which is about 111,195 m.
     */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000.0;
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLam = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2) +
                Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLam / 2) * Math.sin(dLam / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) keeps the angle accurate both for very close points and
        // for nearly opposite ones.
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
    /**
     * Switches between the full panel and a minimized one that leaves the map usable. Minimizing
     * hides the details pane, button_1 and the options row, and makes the backdrop transparent and
     * non-clickable so it no longer takes taps. Layout weights are then changed per orientation.
     */
    private void toggleMinimize() {
        if(!minimized){
            minimized=true;
            widget_details_box.setVisibility(View.GONE);
            button_1.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            list_options_box.setVisibility(View.GONE);
            // Landscape minimizing removes the left spacer, clears the box's dimension ratio and
            // collapses the top and bottom spacers, so the box fills the height beside a wide
            // right spacer.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space,150);
                constraintSet.setDimensionRatio(R.id.dialog_box,"");
                constraintSet.setVerticalWeight(R.id.bottom_space,0);
                constraintSet.setVerticalWeight(R.id.top_space,0);
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_content);
                constraintSet2.setVerticalWeight(R.id.dialog_title,8);
                constraintSet2.setVerticalWeight(R.id.appsGrid,92);
                constraintSet2.applyTo(dialog_content);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialogBox);
                constraintSet3.setVerticalWeight(R.id.dialog_content,80);
                constraintSet3.setVerticalWeight(R.id.Buttons,15);
                constraintSet3.applyTo(dialogBox);
            }else{
                // setOptions(false) also sets showOptions to false, so restoring in portrait
                // leaves the details pane closed.
                setOptions(false);
                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_content);
                constraintSet2.setVerticalWeight(R.id.dialog_title,15);
                constraintSet2.applyTo(dialog_content);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_back);
                constraintSet3.setVerticalWeight(R.id.top_space,99);
                constraintSet3.setVerticalWeight(R.id.bottom_space,0);
                constraintSet3.setVerticalWeight(R.id.dialog_box,75);
                constraintSet3.setHorizontalWeight(R.id.left_space,0);
                constraintSet3.setHorizontalWeight(R.id.right_space,0);
                constraintSet3.applyTo(dialog_back);

                ConstraintSet constraintSet4 = new ConstraintSet();
                constraintSet4.clone(dialogBox);
                constraintSet4.setVerticalWeight(R.id.content_padding_top,2);
                constraintSet4.setVerticalWeight(R.id.Buttons,26);
                constraintSet4.applyTo(dialogBox);
            }
        }else{
            minimized=false;
            // Restoring shows the details pane again only in landscape, or in portrait when
            // showOptions is still true. The weights below are written as fixed values, not values
            // saved before minimizing.
            if(showOptions || mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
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
                constraintSet.setHorizontalWeight(R.id.right_space,3);
                constraintSet.setHorizontalWeight(R.id.left_space,3);
                // On tablets in landscape, the box gets a fixed aspect ratio with larger spacers;
                // other landscape devices use equal spacers of weight 1.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
                    constraintSet.setDimensionRatio(R.id.dialog_box,"2:1.1");
                    constraintSet.setVerticalWeight(R.id.top_space,3);
                    constraintSet.setVerticalWeight(R.id.bottom_space,3);
                }else{
                    constraintSet.setVerticalWeight(R.id.top_space,1);
                    constraintSet.setVerticalWeight(R.id.bottom_space,1);
                }
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_content);
                constraintSet2.setVerticalWeight(R.id.dialog_title,10);
                constraintSet2.setVerticalWeight(R.id.appsGrid,80);
                constraintSet2.applyTo(dialog_content);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialogBox);
                constraintSet3.setVerticalWeight(R.id.dialog_content,80);
                constraintSet3.setVerticalWeight(R.id.Buttons,20);
                constraintSet3.applyTo(dialogBox);

            }else{
                list_options_box.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_content);
                constraintSet2.setVerticalWeight(R.id.dialog_title,6.5F);
                constraintSet2.applyTo(dialog_content);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_back);
                constraintSet3.setVerticalWeight(R.id.top_space,1);
                constraintSet3.setVerticalWeight(R.id.bottom_space,1);
                constraintSet3.setVerticalWeight(R.id.dialog_box,90);
                constraintSet3.setHorizontalWeight(R.id.left_space,1);
                constraintSet3.setHorizontalWeight(R.id.right_space,1);
                constraintSet3.applyTo(dialog_back);

                ConstraintSet constraintSet4 = new ConstraintSet();
                constraintSet4.clone(dialogBox);
                constraintSet4.setVerticalWeight(R.id.content_padding_top,0.5F);
                constraintSet4.setVerticalWeight(R.id.Buttons,24);
                constraintSet4.applyTo(dialogBox);
            }
        }
    }
    /**
     * Reinstalls the long-press editing handlers. Unlike those set in show, these also check at
     * press time that the selected entry is not a favourite, so a favourite selected later still
     * cannot be edited by long press.
     */
    private void setupLongPressEditing() {
        if (location_tags != null) {
            location_tags.setOnLongClickListener(v -> {
                if (selectedLocation != null && !selectedLocation.getIs_favorite()) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainCategories(selectedLocation, false)),
                            location_tags);
                }
                return true;
            });
        }

        if (location_tags2 != null) {
            location_tags2.setOnLongClickListener(v -> {
                if (selectedLocation != null && !selectedLocation.getIs_favorite()) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainPhone(selectedLocation, false)),
                            location_tags2);
                }
                return true;
            });
        }

        if (location_tags3 != null) {
            location_tags3.setOnLongClickListener(v -> {
                if (selectedLocation != null && !selectedLocation.getIs_favorite()) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainGround(selectedLocation, false)),
                            location_tags3);
                }
                return true;
            });
        }

        if (location_tags4 != null) {
            location_tags4.setOnLongClickListener(v -> {
                if (selectedLocation != null && !selectedLocation.getIs_favorite()) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainUserTags(selectedLocation, false)),
                            location_tags4);
                }
                return true;
            });
        }

        if (description != null) {
            description.setOnLongClickListener(v -> {
                if (selectedLocation != null && !selectedLocation.getIs_favorite()) {
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->
                                            getLocationEdit().startChainDescription(selectedLocation, false)),
                            description);
                }
                return true;
            });
        }
    }
}
