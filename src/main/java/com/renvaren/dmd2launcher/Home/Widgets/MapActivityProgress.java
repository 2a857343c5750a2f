/*
 * Builds a home-panel widget that shows favourite places, route guidance, the street name and the
 * speed, using the centre layout only for the center_top panel and the panels layout for every
 * other panel. The constructor inflates the layout and looks up each view once. loadView attaches
 * the view and calls onResume, removeView detaches it and calls onPause, and destroyView clears
 * listeners, texts and images. Road-name, speed and database callbacks do their checks on a worker
 * thread through runMultiThread and post view changes to the main-thread handler. The place shown
 * in each slot is stored in profile preferences under "fav_place_progress_" followed by the slot
 * index, and isResumed gates every live update.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.Places.PlaceSelectorDialog;
import com.renvaren.dmd2launcher.Home.Widgets.Places.PlaceSelectorInterface;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.SpeedInterface;
import com.renvaren.dmd2launcher.Map.GetMapDataBase;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Map.Router.ProgressInterface;
import com.renvaren.dmd2launcher.Map.utils.RoadNameListener;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Home widget with six favourite-place slots, navigation indicators, the current street name and
 * the speed. It registers for road-name, speed and route-progress updates while resumed and
 * unregisters when paused.
 */
public class MapActivityProgress extends Widget implements SpeedInterface, RoadNameListener, ProgressInterface {

    protected final ModulesController modulesController;
    protected final View container;
    protected final WidgetData.WidgetPanels panel;
    private final View inflatedLayoutView;
    /**
     * appIcons and appTitles are parallel lists indexed by slot 0 to 5, and that same index is the
     * preference key suffix, so the add order must match on both lists; an entry is null when the
     * inflated layout lacks that id.
     */
    private final List<AppCompatImageView> appIcons;
    private final List<AppCompatTextView> appTitles;

    private final AppCompatTextView nav_next_indication_text;
    private final AppCompatTextView nav_next_indication_distance;
    private final AppCompatImageView nav_next_indication_icon;
    private final LinearProgressIndicator nav_next_indication_progress;

    private final ConstraintLayout next_poi_info_left_nav_panel;
    private final LinearProgressIndicator current_track_nav_progress;
    private final AppCompatTextView time_missing_nav_value;
    private final AppCompatTextView current_track_nav_distance_remain;
    private final AppCompatTextView street_name_text;
    private final AppCompatTextView indicator1_value;
    private final AppCompatTextView indicator1_unit;

    /**
     * The callback handed to getMapDataBase by postResumeSet, kept so onPause and destroyView can
     * pass the same object to removeDataBaseRequest; it stays null until the first resume's worker
     * job has run, and each resume replaces it.
     */
    private GetMapDataBase dbInterfaceList;




    public MapActivityProgress(ModulesController modulesController, View container, WidgetData.WidgetPanels panel) {
        this.modulesController = modulesController;
        this.container = container;
        this.panel = panel;

        // Both layouts must declare the same ids; any id missing from one of them leaves that
        // field null, which the null checks further down tolerate.
        if(panel==WidgetData.WidgetPanels.center_top){
            // attachToRoot is false, so building the widget does not show it; the view joins the
            // container only in loadView.
            inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_map_activity_center,(ViewGroup) container,false);
        }else {
            inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_map_activity_panels,(ViewGroup) container,false);
        }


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

        nav_next_indication_text = inflatedLayoutView.findViewById(R.id.nav_next_indication_text);
        nav_next_indication_distance = inflatedLayoutView.findViewById(R.id.nav_next_indication_distance);
        nav_next_indication_icon = inflatedLayoutView.findViewById(R.id.nav_next_indication_icon);
        nav_next_indication_progress = inflatedLayoutView.findViewById(R.id.nav_next_indication_progress);

        next_poi_info_left_nav_panel = inflatedLayoutView.findViewById(R.id.next_poi_info_left_nav_panel);
        current_track_nav_progress = inflatedLayoutView.findViewById(R.id.current_track_nav_progress);
        time_missing_nav_value = inflatedLayoutView.findViewById(R.id.time_missing_nav_value);
        current_track_nav_distance_remain = inflatedLayoutView.findViewById(R.id.current_track_nav_distance_remain);
        street_name_text = inflatedLayoutView.findViewById(R.id.street_name_text);
        indicator1_value = inflatedLayoutView.findViewById(R.id.indicator1_value);
        indicator1_unit= inflatedLayoutView.findViewById(R.id.indicator1_unit);

    }

    @Override
    public void loadView(){
        // Resuming right after attaching starts the listeners; the isResumed guard in onResume
        // keeps a second call from registering them twice.
        if(inflatedLayoutView!=null){
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        onResume();
    }

    @Override
    public void destroyView(){

        // Each cleanup step has its own try block, so an exception in one step does not skip the
        // steps after it.
        try {
            if(dbInterfaceList!=null){
                modulesController.getMap().removeDataBaseRequest(dbInterfaceList);
            }
        }catch (Exception e){
            //Ignore
        }


        try {
            if(appIcons!=null){
                for(AppCompatImageView appIcon: appIcons){
                    if(appIcon!=null){
                        // Dropping the listeners releases the lambdas that capture this widget and
                        // the place entities loaded for each slot.
                        appIcon.setOnClickListener(null);
                        appIcon.setOnLongClickListener(null);
                    }
                }
            }

        }catch (Exception e){
            //Ignore
        }

        try {
            if(nav_next_indication_text!=null){
                nav_next_indication_text.setText(null);
            }
        }catch (Exception e){
            //Ignore
        }

        try {
            if(nav_next_indication_distance!=null){
                nav_next_indication_distance.setText(null);
            }
        }catch (Exception e){
            //Ignore
        }

        try {
            if(nav_next_indication_icon!=null){
                nav_next_indication_icon.setImageDrawable(null);
                nav_next_indication_icon.setTag(null);
            }
        }catch (Exception e){
            //Ignore
        }

        try {
            if(nav_next_indication_progress!=null){
                nav_next_indication_progress.setProgress(0);
            }
        }catch (Exception e){
            //Ignore
        }

        try {
            if(current_track_nav_progress!=null){
                current_track_nav_progress.setProgress(0);
            }
        }catch (Exception e){
            //Ignore
        }

        try {
            if(current_track_nav_distance_remain!=null){
                current_track_nav_distance_remain.setText(null);
            }
        }catch (Exception e){
            //Ignore
        }

        try {
            if(time_missing_nav_value!=null){
                time_missing_nav_value.setText(null);
            }
        }catch (Exception e){
            //Ignore
        }

        try {
            if(street_name_text!=null){
                street_name_text.setText(null);
            }
        }catch (Exception e){
            //Ignore
        }

        try {
            // The panel's tag and background are reset together with the navigation texts, so a
            // reused view shows no stale route state.
            if(next_poi_info_left_nav_panel!=null){
                next_poi_info_left_nav_panel.setTag(null);
                next_poi_info_left_nav_panel.setBackground(null);
            }
        }catch (Exception e){
            //Ignore
        }



        try {
            if(appTitles!=null){
                for(AppCompatTextView appTitle: appTitles){
                    if(appTitle!=null){
                        appTitle.setText(null);
                    }
                }
            }

        }catch (Exception e){
            //Ignore
        }




        try {
            if(inflatedLayoutView!=null){
                // The view is removed from whatever parent it has, not only from container, and
                // only when that parent is a ViewGroup.
                if (inflatedLayoutView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);

                }
            }

        }catch (Exception e){
            //Ignore
        }

    }

    @Override
    public void removeView() {
        // Mirrors loadView in reverse: detach first, then stop the listeners.
        if(inflatedLayoutView!=null){
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        onPause();
    }




    @Override
    public void onPause() {
        // The flag makes pausing idempotent, so removeView followed by another pause does not
        // unregister twice.
        if(isResumed) {
            isResumed = false;

            if(dbInterfaceList!=null) {
                modulesController.getMap().removeDataBaseRequest(dbInterfaceList);
            }

            modulesController.getMap().removeRoadNameListener(this);
            // Unregisters from the same route-progress object that onResume registered with,
            // reached through the same chain of getters.
            modulesController.getMap().getMapInstance().getRouteCalculator().getRouteProgress().removeProgressInterface(this);

            // The speed listener is removed through the main-thread queue, so notifySpeed can
            // still arrive until the post runs; it finds isResumed already false and does nothing.
            modulesController.getMainThreadHandler().post(()->{
                modulesController.getLocationDMD().interfaceRemoveSpeed(this);
            });


        }
    }

    @Override
    public void onResume() {
        if (!isResumed) {
            isResumed = true;

            modulesController.getMap().addRoadNameListener(this);
            modulesController.getMap().getMapInstance().getRouteCalculator().getRouteProgress().addProgressInterface(this);
            // Posted like the removal in onPause, so the two always run in call order.
            modulesController.getMainThreadHandler().post(()->{
                modulesController.getLocationDMD().interfaceAddSpeed(this);
            });


            // Runs on every paused-to-resumed change, so slots are reloaded and a new database
            // callback is made each time the widget comes back.
            postResumeSet();
        }
    }


    private void postResumeSet(){
        // The unit check and the database request run off the main thread; only setText and
        // listener changes are posted back.
        modulesController.runMultiThread(() -> {

            if(indicator1_unit!=null) {
                // Text is compared before posting, so setText runs only on change; for example,
                // with miles enabled and the label reading "KM/H", "MPH" is posted, while a label
                // already reading "MPH" posts nothing.
                if(modulesController.getPreferencesHelper().getUseMiles()){
                    if(!indicator1_unit.getText().equals("MPH")){
                        modulesController.getMainThreadHandler().post(()-> indicator1_unit.setText("MPH"));
                    }
                }else{
                    if(!indicator1_unit.getText().equals("KM/H")){
                        modulesController.getMainThreadHandler().post(()-> indicator1_unit.setText("KM/H"));
                    }
                }

            }


            // When the map supplies the database, a second worker job reads all locations and
            // resolves the place for each slot before any view is touched.
            dbInterfaceList = db -> modulesController.runMultiThread(() -> {
                List<EntityLocations> locations = db.daoEntityLocations().getAllLocations();
                // i counts every slot, including those with a null icon, so it stays aligned with
                // appTitles and with the preference keys.
                int i = 0;
                for (AppCompatImageView appIcon : appIcons) {
                    if (appIcon != null) {
                        // The lambdas below need an effectively final copy of the loop counter.
                        int finalI = i;
                        EntityLocations entityLocationsLoc = getLocation(locations, i);
                        modulesController.getMainThreadHandler().post(()->{
                            // An assigned slot shows the place's symbol and title, and a tap opens
                            // the map view and navigates to its coordinates. An empty slot keeps
                            // the layout's own icon and title, and a tap opens the place selector.
                            if (entityLocationsLoc != null) {
                                appIcon.setImageResource(GpxUtils.ReturnDrawableWaypointUser(entityLocationsLoc.getSymbol()));
                                appTitles.get(finalI).setText(entityLocationsLoc.getTitle());

                                appIcon.setOnClickListener((v) -> Animate.buttonPressCallback(() -> {
                                    modulesController.getMainThreadHandler().post(() -> {
                                        modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                                        modulesController.getMap().navigateToLocation(new GeoPoint(entityLocationsLoc.getLatitude(), entityLocationsLoc.getLongitude()));
                                    });

                                }, appIcon));
                            }else{
                                appIcon.setOnClickListener((v) -> Animate.buttonPressCallback(() -> {
                                    modulesController.getMainThreadHandler().post(() -> {
                                        appSlotOnTap(finalI);
                                    });

                                }, appIcon));

                            }

                            // A long press opens the selector for assigned and empty slots alike;
                            // returning true consumes the event, so no click follows it.
                            appIcon.setOnLongClickListener(v -> {
                                Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                                    appSlotOnTap(finalI);
                                }), appIcon);

                                return true;
                            });
                        });
                    }
                    i++;
                }
            });

            // Sends the request whose answer arrives in the callback built above.
            modulesController.getMap().getMapDataBase(dbInterfaceList);
        });
    }

    /**
     * Returns null when the slot has no stored id (the default -1) or the list is empty; otherwise
     * it scans the list and keeps the last entry whose id matches. For example, slot 2 storing 17
     * returns the entity with id 17, and if that place no longer exists the result is null, so the
     * slot behaves as empty.
     */
    private EntityLocations getLocation(List<EntityLocations> locations, int appSlot) {

        // The preference key is built from the slot index, so slot 0 reads "fav_place_progress_0".
        int location_app_id = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("fav_place_progress_" + appSlot, -1);

        EntityLocations point = null;
        if (locations.isEmpty() || location_app_id == -1) {
            return null;
        }
        for (EntityLocations appLoc : locations) {
            if (appLoc.getId() == location_app_id) {
                point = appLoc;
            }
        }

        return point;

    }

    private void saveApp(int appSlot, int id) {
        // apply() writes in the background; -1 is the value getLocation reads as an empty slot.
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putInt("fav_place_progress_" + appSlot, id).apply();
    }

    private void appSlotOnTap(int appSlot) {

        PlaceSelectorInterface placeSelectorInterface = new PlaceSelectorInterface() {
            @Override
            public void locSelected(long locID, EntityLocations locationDb) {
                // The long id is narrowed to int because the slot preference is stored as an int.
                saveApp(appSlot, (int) locID);
                // Updates the slot at once rather than waiting for the next resume; the long-press
                // listener set earlier stays in place, so it still reopens the selector.
                appIcons.get(appSlot).setImageResource(GpxUtils.ReturnDrawableWaypointUser(locationDb.getSymbol()));
                appTitles.get(appSlot).setText(locationDb.getTitle());

                appIcons.get(appSlot).setOnClickListener((v) -> Animate.buttonPressCallback(() -> {
                    modulesController.getMainThreadHandler().post(() -> {
                        modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                        modulesController.getMap().navigateToLocation(new GeoPoint(locationDb.getLatitude(), locationDb.getLongitude()));
                    });
                }, appIcons.get(appSlot)));

            }

            @Override
            public void clearSlot() {
                // Clearing stores -1, shows the plus icon and an empty title, and makes a tap open
                // the selector again.
                saveApp(appSlot, -1);
                appIcons.get(appSlot).setImageResource(R.drawable.global_plus_round_icon);
                appTitles.get(appSlot).setText("");
                appIcons.get(appSlot).setOnClickListener((v) -> Animate.buttonPressCallback(() -> {
                    modulesController.getMainThreadHandler().post(() -> {
                        appSlotOnTap(appSlot);
                    });
                }, appIcons.get(appSlot)));
            }
        };

        // The dialog object is not kept; every result reaches this widget only through
        // placeSelectorInterface.
        new PlaceSelectorDialog(placeSelectorInterface, modulesController,
                modulesController.getContext().getResources().getString(R.string.home_widget_places_selector_title),
                modulesController.getContext().getResources().getString(R.string.home_widget_apps_clear_selection),
                modulesController.getContext().getResources().getString(R.string.cancel));


    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_map_progress_title);
    }

    @Override
    public void setRoadName(String s) {
        // The comparison runs on a worker thread, and setText is posted only while resumed and
        // only when the name differs from the current text.
        modulesController.runMultiThread(()->{
            if(isResumed){
                if(street_name_text!=null){
                    if(!street_name_text.getText().equals(s)){
                        modulesController.getMainThreadHandler().post(()-> street_name_text.setText(s));
                    }
                }
            }
        });

    }
    @Override
    public void setLocality(String string) {
    }

    /** The navigation's next instruction; RouteProgress posts it on the main thread. */
    @Override
    public void nextInstruction(Drawable drawable, String instruction, String distance, int progress, int instructionSize) {
        // Returning early once paused keeps late route callbacks from refilling views that
        // destroyView may already have cleared.
        if (!isResumed) return;
        if (nav_next_indication_text != null) nav_next_indication_text.setText(instruction);
        if (nav_next_indication_distance != null) nav_next_indication_distance.setText(distance);
        if (nav_next_indication_icon != null) nav_next_indication_icon.setImageDrawable(drawable);
        if (nav_next_indication_progress != null) nav_next_indication_progress.setProgress(progress);
    }

    @Override
    public void timeToEnd(String time) {
        // Like the other route callbacks, this is ignored while paused and skipped when the layout
        // has no such view.
        if (isResumed && time_missing_nav_value != null) time_missing_nav_value.setText(time);
    }

    @Override
    public void distanceToEnd(String distance) {
        if (isResumed && current_track_nav_distance_remain != null) current_track_nav_distance_remain.setText(distance);
    }

    @Override
    public void trackProgress(int progress) {
        if (isResumed && current_track_nav_progress != null) current_track_nav_progress.setProgress(progress);
    }

    /** The widget keeps its navigation views in place whether or not a route is followed. */
    @Override
    public void setNavVisibility(boolean navDisplayed, boolean preview) {
    }

    @Override
    public void notifySpeed(String s) {

        // The value is compared with the current text off the main thread, and the update is
        // posted only when the shown text would change.
        modulesController.runMultiThread(()->{
            if(isResumed){
                if(indicator1_value!=null) {

                    // The match is on exact strings, so "2" shows as "0", while "12" or "2.0" are
                    // shown as received.
                    if(s.equals("1") || s.equals("2") || s.equals("3")){ //speeds 1-3 are shown as 0
                        if (!indicator1_value.getText().equals("0")) {
                            modulesController.getMainThreadHandler().post(() -> indicator1_value.setText("0"));
                        }
                    }else{
                        if (!indicator1_value.getText().equals(s)) {
                            modulesController.getMainThreadHandler().post(() -> indicator1_value.setText(s));
                        }
                    }
                }
            }
        });


    }

    @Override
    public boolean getGotControllerActions() {
        // Reports no controller actions, matching the empty controller methods that follow.
        return false;
    }

    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {

    }
}
