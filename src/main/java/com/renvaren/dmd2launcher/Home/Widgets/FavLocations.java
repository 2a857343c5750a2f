/*
 * Shows a home-screen widget with six slots, each pinned to a saved map location, and lets the
 * user open a slot's location on the map or re-pick it. The constructor inflates a layout for the
 * panel and orientation and gathers each slot's box, icon and title views. When resumed, it
 * registers a database callback with the map module. That callback reads all locations on a worker
 * thread, matches each slot to an id stored in the profile preferences, and posts the view updates
 * to the main thread. Remote-controller keys move a highlight across the six boxes and press the
 * highlighted slot.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.Places.PlaceSelectorDialog;
import com.renvaren.dmd2launcher.Home.Widgets.Places.PlaceSelectorInterface;
import com.renvaren.dmd2launcher.Map.GetMapDataBase;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

public class FavLocations extends Widget {

    /**
     * One-based number of the slot highlighted in controller mode, where 0 means none. Button_1
     * maps it to list index selectedIcon - 1, and it is read and written only inside runnables
     * posted to the main thread.
     */
    private int selectedIcon = 0;

    /**
     * Callback handed to the map's database request in postStartActions and withdrawn in onPause;
     * it stays null until the first resume.
     */
    private GetMapDataBase dbInterfaceList;

    /**
     * Index 0 to 5 in both lists is the slot number, which is used for list access and in the
     * preference key, so the add order in the constructor must match the slot order.
     */
    private final List<AppCompatImageView> appIcons;
    private final List<AppCompatTextView> appTitles;

    private final ModulesController modulesController;
    private final View container;
    private final WidgetData.WidgetPanels panels;
    /**
     * Part of the preference key, so the same widget placed at different positions keeps separate
     * favourites.
     */
    private final int panelPosition;
    private final View inflatedLayoutView;

    /**
     * These boxes only carry the controller highlight background; clicks go to the icons instead.
     */
    private final ConstraintLayout app1_box;
    private final ConstraintLayout app2_box;
    private final ConstraintLayout app3_box;
    private final ConstraintLayout app4_box;
    private final ConstraintLayout app5_box;
    private final ConstraintLayout app6_box;


    public FavLocations(ModulesController modulesController, View container, WidgetData.WidgetPanels panel, int panelPosition) {
        this.modulesController = modulesController;
        this.panelPosition = panelPosition;
        this.container = container;
        this.panels = panel;
        // In portrait, both center panels inflate the same portrait layout. Every branch assigns
        // inflatedLayoutView, so the final field is always set.
        switch (panel){
            case center_bottom:
                if(container.getResources().getBoolean(R.bool.is_landscape)) {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_center_bottom, (ViewGroup) container, false);
                }else{
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_center_bottom_portrait, (ViewGroup) container, false);
                }
                break;
            case center_top:
                if(container.getResources().getBoolean(R.bool.is_landscape)) {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_center_top, (ViewGroup) container, false);
                }else{
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_center_bottom_portrait, (ViewGroup) container, false);
                }
                break;
            case bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_bottom, (ViewGroup) container, false);
                break;
            default:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_panels, (ViewGroup) container, false);
                break;
        }

        // Each chosen layout must define all six box, icon and title ids. Otherwise findViewById
        // returns null, and later background or listener calls on that slot would throw.
        app1_box = inflatedLayoutView.findViewById(R.id.app1_box);
        app2_box = inflatedLayoutView.findViewById(R.id.app2_box);
        app3_box = inflatedLayoutView.findViewById(R.id.app3_box);
        app4_box = inflatedLayoutView.findViewById(R.id.app4_box);
        app5_box = inflatedLayoutView.findViewById(R.id.app5_box);
        app6_box = inflatedLayoutView.findViewById(R.id.app6_box);


        appIcons = new ArrayList<>();
        appIcons.add(inflatedLayoutView.findViewById(R.id.app1_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app2_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app3_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app4_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app5_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app6_icon));

        appTitles = new ArrayList<>();
        appTitles.add(inflatedLayoutView.findViewById(R.id.app1_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app2_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app3_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app4_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app5_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app6_name));
    }

    @Override
    public void loadView() {
        // After attaching the view, loadView calls onResume. The isResumed guard there means a
        // repeated load does not register a second database callback.
        if(inflatedLayoutView!=null){
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        onResume();
    }


    @Override
    public void removeView() {
        if(inflatedLayoutView!=null){
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        // Detaches first, then pauses, which withdraws the database request if this widget is
        // currently resumed.
        onPause();
    }

    @Override
    public void onPause() {
        // The flag makes pause idempotent, so removeView after an earlier onPause does nothing
        // more.
        if(isResumed){
            isResumed = false;
            if(dbInterfaceList!=null) {
                // Withdrawing the request stops further callbacks. The callback itself also
                // re-checks isResumed, which covers work already queued.
                modulesController.getMap().removeDataBaseRequest(dbInterfaceList);
            }
        }
    }

    @Override
    public void onResume() {
        // Only the transition from paused to resumed registers a callback, so repeated resumes
        // don't stack requests.
        if(!isResumed) {
            isResumed = true;
            postStartActions();
        }
    }

    private void postStartActions(){
        // The callback body is handed to runMultiThread, so the DAO query and preference reads
        // stay off the main thread. Each slot's views are then touched only in runnables posted to
        // the main-thread handler.
        dbInterfaceList = db -> modulesController.runMultiThread(() -> {
            // The widget may have been paused between registering the request and this code
            // running, and in that case the views are left untouched.
            if(isResumed) {
                int i = 0;
                // All locations are fetched once, and every slot then searches this list rather
                // than querying again.
                final List<EntityLocations> entityLocations_data = db.daoEntityLocations().getAllLocations();
                for (AppCompatImageView view: appIcons) {
                    EntityLocations location = getLocation(entityLocations_data, i);
                    // Copy of the loop counter, because lambdas can only capture effectively final
                    // locals; i itself keeps increasing.
                    final int i2 = i;
                    modulesController.getMainThreadHandler().post(() -> {
                        // location is null when the slot has no stored id (-1), when the stored id
                        // matches no row, or when there are no locations at all.
                        if (location != null) {
                            view.setImageResource(GpxUtils.ReturnDrawableWaypointUser(location.getSymbol()));
                            appTitles.get(i2).setText(location.getTitle());
                            // A tap first plays the press animation, then switches the menu to the
                            // map view and only after that navigates to the slot's coordinates.
                            view.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                                modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                                modulesController.getMap().navigateToLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
                            }), view));
                        } else {
                            // An empty slot opens the place selector on tap; the icon and title
                            // are left as the layout or a previous binding set them.
                            view.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> appSlotOnTap(i2)), view));
                        }
                        // A long press always opens the selector, even on a filled slot, so the
                        // user can change or clear it. Returning true consumes the event so no
                        // click follows.
                        view.setOnLongClickListener(v -> {
                            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> appSlotOnTap(i2)), view);
                            return true;
                        });
                    });
                    i++;
                }
            }
        });
        // The request is registered only after dbInterfaceList is assigned, so the callback exists
        // before the map can use it and onPause can later remove the same instance.
        modulesController.getMap().getMapDataBase(dbInterfaceList);
    }

    @Override
    public void destroyView() {

    }


    /**
     * Builds the key from the panel name, position and slot; for example, panel bottom, position
     * 2, slot 0 gives "fav_place_bottom_2_0". A missing key returns -1, meaning no choice. The
     * scan does not stop at the first match, so with duplicate ids the last matching entry wins.
     */
    private EntityLocations getLocation(List<EntityLocations> locationsList, int appSlot){
        String locName = "fav_place_"+panels.name()+"_"+panelPosition+"_"+appSlot;
        SharedPreferences sharedPreferences =modulesController.getPreferencesHelper().getPreferencesProfile();
        int id = sharedPreferences.getInt(locName,-1);

        EntityLocations entityLocation = null;
        if(!locationsList.isEmpty()) {
            if(id!=-1){
                for (EntityLocations e:locationsList) {
                    if(e.getId()== id){
                        entityLocation = e;
                    }
                }
            }
        }
        return entityLocation;
    }

    /**
     * Uses the same key format as getLocation, so a stored id is found on the next load. apply()
     * writes asynchronously, and passing -1 marks the slot as empty.
     */
    private void saveApp(int appSlot, int location_id){
        final SharedPreferences.Editor settingsEditor = modulesController.getPreferencesHelper().getPreferencesProfile().edit();
        String locName = "fav_place_"+panels.name()+"_"+panelPosition+"_"+appSlot;
        settingsEditor.putInt(locName,location_id).apply();
    }

    /**
     * Opens the place selector for one slot. The listener below updates that slot's views directly
     * from the chosen result instead of reloading from the database.
     */
    private void appSlotOnTap(int appSlot){
        final PlaceSelectorInterface placeSelectInterface = new PlaceSelectorInterface() {
            @Override
            public void locSelected(long id, EntityLocations entityLocations) {
                // Preferences store an int, so the long row id is narrowed before saving.
                saveApp(appSlot, (int) id);
                appIcons.get(appSlot).setImageResource(GpxUtils.ReturnDrawableWaypointUser(entityLocations.getSymbol()));
                appTitles.get(appSlot).setText(entityLocations.getTitle());
                // This replaces the click listener, so a tap on the slot now navigates instead of
                // opening the selector. The long-press listener set in postStartActions still
                // opens the selector.
                appIcons.get(appSlot).setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                    modulesController.getMap().navigateToLocation(new GeoPoint(entityLocations.getLatitude(), entityLocations.getLongitude()));

                }), appIcons.get(appSlot)));
            }

            @Override
            public void clearSlot() {
                // Stores -1, the same value getLocation treats as an empty slot, and shows the
                // plus icon with a blank title.
                saveApp(appSlot,-1);
                appIcons.get(appSlot).setImageResource(R.drawable.global_plus_round_icon);
                appTitles.get(appSlot).setText("");
                // After clearing, a tap on the slot reopens the selector for the same slot.
                appIcons.get(appSlot).setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    appSlotOnTap(appSlot);
                }), appIcons.get(appSlot)));
            }
        };

        // The dialog is built with the callbacks and strings for its title, the clear option and
        // cancel; the instance itself is not kept.
        new PlaceSelectorDialog(placeSelectInterface,modulesController,
                modulesController.getContext().getResources().getString(R.string.home_widget_places_selector_title),
                modulesController.getContext().getResources().getString(R.string.home_widget_apps_clear_selection),
                modulesController.getContext().getResources().getString(R.string.cancel));
    }

    @Override
    public String getWidgetShortName() {
        // The display name comes from a string resource, so it follows the device locale.
        return modulesController.getContext().getString(R.string.home_widget_places_title);
    }

    @Override
    public void enterControllerLockedMode() {
        // Entering controller mode always starts on slot 1. The change is posted so the view
        // update and selectedIcon stay on the main thread, like onKeyPress.
        modulesController.getMainThreadHandler().post(() -> {
            app1_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
            selectedIcon = 1;
        });

    }

    @Override
    public void exitControllerLockedMode() {
        modulesController.getMainThreadHandler().post(() -> {
            // All six backgrounds are cleared because any slot could hold the highlight; resource
            // 0 removes the background.
            app1_box.setBackgroundResource(0);
            app2_box.setBackgroundResource(0);
            app3_box.setBackgroundResource(0);
            app4_box.setBackgroundResource(0);
            app5_box.setBackgroundResource(0);
            app6_box.setBackgroundResource(0);
            selectedIcon = 0;

        });

    }

    @Override
    public boolean getGotControllerActions() {
        // Returns true so the caller routes controller key presses to this widget.
        return true;
    }
    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes keyType) {
        // Keys are handled in a posted runnable, so selectedIcon changes happen in the same
        // main-thread order as the enter and exit calls.
        modulesController.getMainThreadHandler().post(() -> {
            switch (keyType){

                // The slots are treated as two columns and three rows (1 2 / 3 4 / 5 6), so down
                // adds 2; for example, slot 2 moves to 4. Slots 5 and 6, and 0 when nothing is
                // highlighted, stay where they are.
                case down:
                    switch (selectedIcon){
                        case 1:
                            selectedIcon = 3;
                            app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app1_box.setBackgroundResource(0);
                            break;
                        case 2:
                            selectedIcon = 4;
                            app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app2_box.setBackgroundResource(0);
                            break;
                        case 3:
                            selectedIcon = 5;
                            app5_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app3_box.setBackgroundResource(0);
                            break;
                        case 4:
                            selectedIcon = 6;
                            app6_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app4_box.setBackgroundResource(0);
                            break;
                    }
                    break;
                // Up subtracts 2 (for example, 5 moves to 3); slots in the top row and 0 don't
                // move.
                case up:
                    switch (selectedIcon){
                        case 3:
                            selectedIcon = 1;
                            app1_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app3_box.setBackgroundResource(0);
                            break;
                        case 4:
                            selectedIcon = 2;
                            app2_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app4_box.setBackgroundResource(0);
                            break;
                        case 5:
                            selectedIcon = 3;
                            app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app5_box.setBackgroundResource(0);
                            break;
                        case 6:
                            selectedIcon = 4;
                            app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app6_box.setBackgroundResource(0);
                            break;
                    }
                    break;
                case left:
                    // On the apps_favorites panel, left walks back through 6 to 1 in sequence and
                    // crosses rows, so 3 moves to 2. Other panels only move within a row pair: 2
                    // to 1, 4 to 3 and 6 to 5.
                    if(panels==WidgetData.WidgetPanels.apps_favorites) {
                        switch (selectedIcon) {
                            case 2:
                                selectedIcon = 1;
                                app1_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app2_box.setBackgroundResource(0);
                                break;
                            case 3:
                                selectedIcon = 2;
                                app2_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app3_box.setBackgroundResource(0);
                                break;
                            case 4:
                                selectedIcon = 3;
                                app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app4_box.setBackgroundResource(0);
                                break;
                            case 5:
                                selectedIcon = 4;
                                app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app5_box.setBackgroundResource(0);
                                break;
                            case 6:
                                selectedIcon = 5;
                                app5_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app6_box.setBackgroundResource(0);
                                break;
                        }
                    }else{
                        switch (selectedIcon) {
                            case 2:
                                selectedIcon = 1;
                                app1_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app2_box.setBackgroundResource(0);
                                break;
                            case 6:
                                selectedIcon = 5;
                                app5_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app6_box.setBackgroundResource(0);
                                break;
                            case 4:
                                selectedIcon = 3;
                                app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app4_box.setBackgroundResource(0);
                                break;

                        }
                    }
                    break;
                // This mirrors left. On apps_favorites it steps 1 up to 6 in sequence; elsewhere
                // it only moves 1 to 2, 3 to 4 and 5 to 6.
                case right:
                    if(panels==WidgetData.WidgetPanels.apps_favorites) {
                        switch (selectedIcon) {
                            case 1:
                                selectedIcon = 2;
                                app2_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app1_box.setBackgroundResource(0);
                                break;
                            case 2:
                                selectedIcon = 3;
                                app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app2_box.setBackgroundResource(0);
                                break;
                            case 3:
                                selectedIcon = 4;
                                app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app3_box.setBackgroundResource(0);
                                break;
                            case 4:
                                selectedIcon = 5;
                                app5_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app4_box.setBackgroundResource(0);
                                break;
                            case 5:
                                selectedIcon = 6;
                                app6_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app5_box.setBackgroundResource(0);
                                break;
                        }
                    }else{
                        switch (selectedIcon) {
                            case 1:
                                selectedIcon = 2;
                                app2_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app1_box.setBackgroundResource(0);
                                break;
                            case 5:
                                selectedIcon = 6;
                                app6_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app5_box.setBackgroundResource(0);
                                break;
                            case 3:
                                selectedIcon = 4;
                                app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                app3_box.setBackgroundResource(0);
                                break;

                        }
                    }
                    break;

                // callOnClick runs the icon's current listener, which navigates for a filled slot
                // or opens the selector for an empty one, and then leaves lock mode. The exit call
                // posts its own runnable, so the highlight clears after this one finishes. With
                // selectedIcon 0, nothing happens.
                case button_1:
                    switch (selectedIcon){
                        case 1:
                            appIcons.get(0).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 2:
                            appIcons.get(1).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 3:
                            appIcons.get(2).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 4:
                            appIcons.get(3).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 5:
                            appIcons.get(4).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 6:
                            appIcons.get(5).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                    }

                    break;
                // Button_2 leaves controller mode without pressing anything and releases widget
                // focus rather than just lock mode.
                case button_2:
                    exitControllerLockedMode();
                    modulesController.getHomeManager().exitWidgetFocus();
                    break;


            }
        });
    }
}
