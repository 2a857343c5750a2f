package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.WaypointTrip;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import java.util.ArrayList;
import java.util.List;
import org.oscim.core.GeoPoint;

/**
 * TripPlannerManager manages the trip planner: routing profile selection, points, sections and waypoints.
 */
public class TripPlannerManager {

    private final MapInstance mapInstance;

    //Instructions
    private ConstraintLayout instructions_container;
    private TextView instructionText;

    //Tools
    private int tools_mode = 1;

    //Vertical toggles
    private ConstraintLayout right_panel_button_search;
    private ConstraintLayout right_panel_button_profile;
    private AppCompatImageView right_panel_button_profile_icon;

    //Profiles
    private ConstraintLayout road_profile_selection;
    private ConstraintLayout road_fun_profile_selection;
    private ConstraintLayout offroad_profile_selection;
    private ConstraintLayout profile_selection_container;
    private ConstraintLayout profile_option1;
    private ConstraintLayout profile_option2;
    private ConstraintLayout profile_option3;
    private AppCompatTextView profile_option1_label;
    private AppCompatTextView profile_option2_label;
    private ConstraintLayout profile_settings_menu_overlay;
    private ConstraintLayout profile_special_overlay;
    private ConstraintLayout profile_road_tuning_overlay;
    private ConstraintLayout profile_settings_special_button;
    private MaterialSwitch profile_special_consider_town;
    private MaterialSwitch profile_special_consider_forest;
    private MaterialSwitch profile_special_consider_river;
    private MaterialSwitch profile_special_consider_noise;
    private MaterialSwitch profile_special_consider_traffic;
    private MaterialSwitch profile_road_tuning_avoid_primary;
    private MaterialSwitch profile_road_tuning_avoid_secondary;
    private MaterialSwitch profile_road_tuning_avoid_tertiary;
    private MaterialSwitch profile_road_tuning_avoid_urban;

    //Profile preferences
    private boolean profileConsiderTown = true;
    private boolean profileConsiderForest = false;
    private boolean profileConsiderRiver = false;
    private boolean profileConsiderNoise = false;
    private boolean profileConsiderTraffic = false;
    private boolean profileAvoidPrimary = false;
    private boolean profileAvoidSecondary = false;
    private boolean profileAvoidTertiary = true;
    private boolean profileAvoidUrban = true;
    public boolean quickMode = false;
    public boolean isCalculating = false;

    private AppCompatImageView profile_settings_button;
    private int profileSelectionTop = 1; //1=road fast, 2=road fun, 3=off-road
    private boolean avoidTolls = false;
    private boolean avoidMotorways = false;
    private int offMode = 1; //1=easy 2=medium 3=hard

    //Waypoints and sections
    private WaypointTypes selectedWaypointType;
    private WaypointsManager waypointsManager;
    private ConstraintLayout waypoint_options_buttons;
    private ConstraintLayout point_options_buttons;
    private List<Section> sections;

    //Current selected section
    private Section activeSection = null;

    //This to track the instructions
    private int instruction = 0; //0=Show initial instruction, 1=Show second instruction

    private int waypointOptionMode = 0;//0 = No mode, 1 = Move mode
    private int pointOptionMode = 0;//0 = No mode, 1 = Move mode

    private WaypointTrip selectedWaypointTrip = null;
    private Point selectedPoint = null;
    public RoutedPart selectedPart = null;

    //This is to track which profile (road_fast 1, road_fun 2, offroad 3) the selected item "belongs" to
    private int activeSelectionTop = 1;

    /**
     * Returns the RoutedPart.routingProfiles enum value that matches the current profile selection state
     */
    public RoutedPart.routingProfiles getActiveProfile() {
        // Only 1 and 2 are tested explicitly, so any other profileSelectionTop, including an
        // unexpected stored value, falls through to the off-road branch.
        if (profileSelectionTop == 1) {
            // The combined check must come first; otherwise avoidTolls alone would match and
            // both-avoided would never be returned. For example, top=1 with tolls and motorways
            // both set gives road_fast_avoid_both.
            if (avoidTolls && avoidMotorways) return RoutedPart.routingProfiles.road_fast_avoid_both;
            if (avoidTolls) return RoutedPart.routingProfiles.road_fast_avoid_tolls;
            if (avoidMotorways) return RoutedPart.routingProfiles.road_fast_avoid_motorways;
            return RoutedPart.routingProfiles.road_fast_all;
        } else if (profileSelectionTop == 2) {
            if (avoidTolls && avoidMotorways) return RoutedPart.routingProfiles.road_fun_avoid_both;
            if (avoidTolls) return RoutedPart.routingProfiles.road_fun_avoid_tolls;
            if (avoidMotorways) return RoutedPart.routingProfiles.road_fun_avoid_motorways;
            return RoutedPart.routingProfiles.road_fun_all;
        } else {
            // Any offMode other than 1 or 2 maps to off_road_hard.
            if (offMode == 1) return RoutedPart.routingProfiles.off_road_easy;
            if (offMode == 2) return RoutedPart.routingProfiles.off_road_medium;
            return RoutedPart.routingProfiles.off_road_hard;
        }
    }

    /**
     * Updates the profile selection UI elements for the given mode and state
     */
    private void updateProfileSelectionUI(int profileMode, boolean tollsSelected, boolean motorwaysSelected, int offMode) {
        // A profileMode outside 1 to 3 leaves every view unchanged.
        if (profileMode == 1) {
            right_panel_button_profile_icon.setImageResource(R.drawable.icon_button_road_profile);
            road_profile_selection.setBackgroundResource(R.drawable.global_box_fill_accent);
            road_fun_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            
            // Update option labels and visibility
            profile_option3.setVisibility(View.INVISIBLE);
            profile_option1_label.setText(R.string.map_route_planner_avoid_tolls);
            profile_option2_label.setText(R.string.map_route_planner_avoid_motorways);
            
            // Update individual backgrounds based on selection
            profile_option1.setBackgroundResource(tollsSelected ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            profile_option2.setBackgroundResource(motorwaysSelected ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            // The road fast profile never shows the settings cog.
            if (profile_settings_button != null) profile_settings_button.setVisibility(View.GONE);
            
        } else if (profileMode == 2) {
            right_panel_button_profile_icon.setImageResource(R.drawable.icon_button_road_fun);
            road_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fun_profile_selection.setBackgroundResource(R.drawable.global_box_fill_accent);
            offroad_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            
            // Update option labels and visibility
            profile_option3.setVisibility(View.INVISIBLE);
            profile_option1_label.setText(R.string.map_route_planner_avoid_tolls);
            profile_option2_label.setText(R.string.map_route_planner_avoid_motorways);
            
            // Update individual backgrounds based on selection
            profile_option1.setBackgroundResource(tollsSelected ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            profile_option2.setBackgroundResource(motorwaysSelected ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            // Road fun shows the cog only while the selection container is visible. Both views are
            // null-checked because they may not be bound yet.
            if (profile_settings_button != null && profile_selection_container != null) profile_settings_button.setVisibility(profile_selection_container.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            
        } else if (profileMode == 3) {
            right_panel_button_profile_icon.setImageResource(R.drawable.icon_button_offroad_profile);
            road_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fun_profile_selection.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_profile_selection.setBackgroundResource(R.drawable.global_box_fill_accent);
            
            // Update option labels and visibility
            profile_option1_label.setText(R.string.map_route_planner_offroad_easy);
            profile_option2_label.setText(R.string.map_route_planner_offroad_medium);
            profile_option3.setVisibility(View.VISIBLE);
            
            // Update individual backgrounds based on selection
            profile_option1.setBackgroundResource(offMode == 1 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            profile_option2.setBackgroundResource(offMode == 2 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            profile_option3.setBackgroundResource(offMode == 3 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker);
            // Off-road shows the cog only for the easy mode and only while the selection container
            // is visible.
            if (profile_settings_button != null && profile_selection_container != null) profile_settings_button.setVisibility((offMode == 1 && profile_selection_container.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Applies the current profile selection to the user interface and saves it
     */
    private void setRoutingProfile(){
        // The UI is refreshed before saving. Only the four selection keys are written here; the
        // tuning switches are saved separately.
        updateProfileSelectionUI(profileSelectionTop, avoidTolls, avoidMotorways, offMode);
        saveProfileSelection();
    }

    /**
     * Shows the routing profile selection interface. The settings button visibility follows the profile of the selected part, otherwise the global profile selection.
     */
    private void showRoutingProfile() {
        if (profile_selection_container != null) {
            Animate.viewSlideInRightCallback(profile_selection_container);
            resetControllerSelection();

            //Decide which profile to display
            int displayedProfile = (selectedPart != null) ? activeSelectionTop : profileSelectionTop;

            //Selected part - Special Settings Cog Visibility
            if (profile_settings_button != null) {
                // This cog rule does not check offMode, unlike updateProfileSelectionUI, so a
                // later call to that method can hide the cog again for medium or hard.
                if (displayedProfile == 2 || displayedProfile == 3) {
                    profile_settings_button.setVisibility(View.VISIBLE);
                } else {
                    profile_settings_button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides the routing profile selection interface and returns to the combined profile button view
     */
    private void hideRoutingProfileSelection() {
        if (right_panel_button_profile != null) {
            Animate.viewSlideInRightCallback(right_panel_button_profile);
        }
        if (profile_settings_button != null) profile_settings_button.setVisibility(View.GONE);
    }

    /**
     * Opens the settings cog menu overlay showing Special and Road Settings
     */
    private void showProfileSettingsMenu() {
        if (profile_settings_menu_overlay != null) {
            int displayedProfile = (selectedPart != null) ? activeSelectionTop : profileSelectionTop;
            // The Special entry is offered only for the road fun profile.
            if (profile_settings_special_button != null)
                profile_settings_special_button.setVisibility(displayedProfile == 2 ? View.VISIBLE : View.GONE);
            profile_settings_menu_overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the settings cog menu overlay
     */
    private void hideProfileSettingsMenu() {
        if (profile_settings_menu_overlay != null) profile_settings_menu_overlay.setVisibility(View.GONE);
    }

    /**
     * Opens the Special settings overlay
     */
    private void showProfileSpecialOverlay() {
        if (profile_special_overlay != null) {
            // Only the town switch is null-checked; the other four are expected to be bound
            // whenever it is.
            if (profile_special_consider_town != null) {
                profile_special_consider_town.setChecked(profileConsiderTown);
                profile_special_consider_forest.setChecked(profileConsiderForest);
                profile_special_consider_river.setChecked(profileConsiderRiver);
                profile_special_consider_noise.setChecked(profileConsiderNoise);
                profile_special_consider_traffic.setChecked(profileConsiderTraffic);
            }
            profile_special_overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the Special settings overlay, stores and saves the switch values and reapplies the profile of the selected part
     */
    private void hideProfileSpecialOverlay() {
        if (profile_special_overlay != null) {
            if (profile_special_consider_town != null) {
                // The switch values are copied back into the fields before saving, since
                // saveProfileSettings persists the fields, not the switches.
                profileConsiderTown = profile_special_consider_town.isChecked();
                profileConsiderForest = profile_special_consider_forest.isChecked();
                profileConsiderRiver = profile_special_consider_river.isChecked();
                profileConsiderNoise = profile_special_consider_noise.isChecked();
                profileConsiderTraffic = profile_special_consider_traffic.isChecked();
            }
            saveProfileSettings();
            profile_special_overlay.setVisibility(View.GONE);
            // Setting the part's current profile again reapplies it with the new settings. This is
            // skipped while a calculation runs, so the settings are stored but not applied to that
            // part.
            if (selectedPart != null && !isCalculating) {
                selectedPart.setProfile(selectedPart.getProfile());
            }
        }
    }

    /**
     * Opens the Road Setting overlay
     */
    private void showProfileRoadTuningOverlay() {
        if (profile_road_tuning_overlay != null) {
            // Only the primary switch is null-checked; the other three are expected to be bound
            // whenever it is.
            if (profile_road_tuning_avoid_primary != null) {
                profile_road_tuning_avoid_primary.setChecked(profileAvoidPrimary);
                profile_road_tuning_avoid_secondary.setChecked(profileAvoidSecondary);
                profile_road_tuning_avoid_tertiary.setChecked(profileAvoidTertiary);
                profile_road_tuning_avoid_urban.setChecked(profileAvoidUrban);
            }
            profile_road_tuning_overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the Road Setting overlay, stores and saves the switch values and reapplies the profile of the selected part
     */
    private void hideProfileRoadTuningOverlay() {
        if (profile_road_tuning_overlay != null) {
            if (profile_road_tuning_avoid_primary != null) {
                profileAvoidPrimary = profile_road_tuning_avoid_primary.isChecked();
                profileAvoidSecondary = profile_road_tuning_avoid_secondary.isChecked();
                profileAvoidTertiary = profile_road_tuning_avoid_tertiary.isChecked();
                profileAvoidUrban = profile_road_tuning_avoid_urban.isChecked();
            }
            saveProfileSettings();
            profile_road_tuning_overlay.setVisibility(View.GONE);
            // As with the Special overlay, the part is not reapplied while isCalculating is set.
            if (selectedPart != null && !isCalculating) {
                selectedPart.setProfile(selectedPart.getProfile());
            }
        }
    }

    /**
     * Loads profile settings from SharedPreferences
     */
    private void loadProfileSettings() {
        // Keys and defaults must match the save methods exactly. The defaults here mirror the
        // field initializers: town, tertiary and urban are on and the rest are off.
        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences("DMD2", android.content.Context.MODE_PRIVATE);
        profileSelectionTop = prefs.getInt("trip_planner_profile_selection_top", 1);
        avoidTolls = prefs.getBoolean("trip_planner_profile_avoid_tolls", false);
        avoidMotorways = prefs.getBoolean("trip_planner_profile_avoid_motorways", false);
        offMode = prefs.getInt("trip_planner_profile_off_mode", 1);
        profileConsiderTown = prefs.getBoolean("trip_planner_profile_consider_town", true);
        profileConsiderForest = prefs.getBoolean("trip_planner_profile_consider_forest", false);
        profileConsiderRiver = prefs.getBoolean("trip_planner_profile_consider_river", false);
        profileConsiderNoise = prefs.getBoolean("trip_planner_profile_consider_noise", false);
        profileConsiderTraffic = prefs.getBoolean("trip_planner_profile_consider_traffic", false);
        profileAvoidPrimary = prefs.getBoolean("trip_planner_profile_avoid_primary", false);
        profileAvoidSecondary = prefs.getBoolean("trip_planner_profile_avoid_secondary", false);
        profileAvoidTertiary = prefs.getBoolean("trip_planner_profile_avoid_tertiary", true);
        profileAvoidUrban = prefs.getBoolean("trip_planner_profile_avoid_urban", true);
    }

    /**
     * Saves profile settings to SharedPreferences
     */
    private void saveProfileSettings() {
        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences("DMD2", android.content.Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit()
                .putBoolean("trip_planner_profile_consider_town", profileConsiderTown)
                .putBoolean("trip_planner_profile_consider_forest", profileConsiderForest)
                .putBoolean("trip_planner_profile_consider_river", profileConsiderRiver)
                .putBoolean("trip_planner_profile_consider_noise", profileConsiderNoise)
                .putBoolean("trip_planner_profile_consider_traffic", profileConsiderTraffic)
                .putBoolean("trip_planner_profile_avoid_primary", profileAvoidPrimary)
                .putBoolean("trip_planner_profile_avoid_secondary", profileAvoidSecondary)
                .putBoolean("trip_planner_profile_avoid_tertiary", profileAvoidTertiary)
                .putBoolean("trip_planner_profile_avoid_urban", profileAvoidUrban)
                .apply();
    }

    /**
     * Saves the global profile selection
     */
    private void saveProfileSelection() {
        // This is kept apart from saveProfileSettings so a profile switch does not rewrite the
        // tuning switches, and the reverse.
        SharedPreferences prefs = mapInstance.getContext().getSharedPreferences("DMD2", android.content.Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("trip_planner_profile_selection_top", profileSelectionTop)
                .putBoolean("trip_planner_profile_avoid_tolls", avoidTolls)
                .putBoolean("trip_planner_profile_avoid_motorways", avoidMotorways)
                .putInt("trip_planner_profile_off_mode", offMode)
                .apply();
    }

    // Getters for the routing profile settings
    public boolean getProfileConsiderTown() { return profileConsiderTown; }
    public boolean getProfileConsiderForest() { return profileConsiderForest; }
    public boolean getProfileConsiderRiver() { return profileConsiderRiver; }
    public boolean getProfileConsiderNoise() { return profileConsiderNoise; }
    public boolean getProfileConsiderTraffic() { return profileConsiderTraffic; }
    public boolean getProfileAvoidPrimary() { return profileAvoidPrimary; }
    public boolean getProfileAvoidSecondary() { return profileAvoidSecondary; }
    public boolean getProfileAvoidTertiary() { return profileAvoidTertiary; }
    public boolean getProfileAvoidUrban() { return profileAvoidUrban; }

    /**
     * Get the WaypointsManager instance, creating it on first use
     */
    public WaypointsManager getWaypointsManager() {
        // Created on first call and reused afterwards; nothing resets it to null.
        if (waypointsManager == null) {
            waypointsManager = new WaypointsManager(mapInstance);
        }
        return waypointsManager;
    }

    public void screenLongPress(GeoPoint screenPressPoint) {
        //If quick mode show message "To edit you need to start full planner"
        if(quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        //If right panel is not visible show it
        if (right_panel_button_search != null && right_panel_button_search.getVisibility() != View.VISIBLE) {
            Animate.viewSlideInRightCallback(right_panel_button_search);
        }
        //If no point is pressed, Do nothing
        if(screenPressPoint==null){return;}
        
        // Handle waypoint mode
        if(tools_mode==3) {
            if(selectedWaypointType==null){
                instructionText.setText("Select the Waypoint type first!");
                Animate.viewPulse2(instructions_container);
                return;
            }
            // If there's a selected waypoint and we're in move mode, move it
            if (selectedWaypointTrip != null && waypointOptionMode==1) { 
                // Only moving a waypoint is refused during a calculation; adding a new waypoint is
                // not.
                if(isCalculating){ Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show(); return; }
                instructionText.setText("Waypoint moved to a new location!");
                Animate.viewPulse2(instructions_container);
                getWaypointsManager().onPointMove(selectedWaypointTrip, screenPressPoint);
            } else {
                // Deselect any previously selected point
                if(selectedPoint!=null){
                    selectedPoint.setNotSelected();
                    selectedPoint.getSection().resetSelectedPoint();
                    selectedPoint=null;
                }
                //De select any selected part
                if(selectedPart!=null){
                    setActiveRoutedPart(null);
                }
                // Add new waypoint
                getWaypointsManager().addWaypoint(selectedWaypointType, screenPressPoint);
            }
            return;
        }

        // Deselect any previously selected waypoint trip
        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
        }

        //Show instructions
        if(instruction==0){
            instruction=1;
            instructionText.setText("Add a second point to start routing");
            Animate.viewPulse2(instructions_container);

        }else if(instruction==1) {
            instruction=2;
            instructionText.setText("Continue adding more points to your trip");
            Animate.viewPulse2(instructions_container);
        }else if(instruction==2){
            instruction=3;
            instructionText.setText("You can tap on any point to edit it");
            Animate.viewPulse2(instructions_container);
        }else if(instruction==3){
            instruction=4;
            instructionText.setText("You can tap on a line to edit it");
            Animate.viewPulse2(instructions_container);
        }

        // Handle point editing mode
        if(selectedPoint!=null){
            // With no option mode, the press only deselects the point and then continues, so it
            // also adds a new point to the active section.
            if(pointOptionMode==0){
                if(selectedPoint!=null){
                    selectedPoint.setNotSelected();
                    selectedPoint.getSection().resetSelectedPoint();
                    point_options_buttons.setVisibility(View.INVISIBLE);
                    pointOptionMode=0;
                    selectedPoint=null;
                }
            } else {
                // Any pointOptionMode other than 0 or 1 returns without moving anything.
                if(pointOptionMode==1){
                    if(isCalculating){ Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show(); return; }
                    instructionText.setText("Point moved, notice it recalculates section!");
                    Animate.viewPulse2(instructions_container);

                    // The undo state is recorded after the calculating check, so a refused move
                    // leaves no undo entry, and before the move, so undo restores the old
                    // position.
                    recordUndoState();
                    selectedPoint.onPointMove(screenPressPoint);
                }
                return;
            }
        }

        //If there's a selected waypoint, deselect it
        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            waypoint_options_buttons.setVisibility(View.INVISIBLE);
            waypointOptionMode=0;
            selectedWaypointTrip=null;
        }

        if(selectedPart!=null){
            setActiveRoutedPart(null);
        }
        // The deselections above still happen when the add is refused during a calculation.
        if(isCalculating){ Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show(); return; }
        // Taken before the first section is created, so undoing the first point can return to a
        // state with no sections.
        recordUndoState();
        //If section is null we need to create first one
        if(sections==null){
            sections = new ArrayList<>();
            activeSection = new Section(mapInstance,"Section 1");
            sections.add(activeSection);
        }
        
        //Add the point to the active section
        activeSection.addPoint(screenPressPoint,tools_mode,getActiveProfile());
        activeSection.setPointsVisible(true);

    }

    /**
     * Get the current waypoint option mode
     * @return Waypoint option mode: 0 = No mode, 1 = Move mode
     */
    public int getWaypointOptionMode() {
        return waypointOptionMode;
    }

    /**
     * Get the current point option mode
     * @return Point option mode: 0 = No mode, 1 = Move mode
     */
    public int getPointOptionMode() {
        return pointOptionMode;
    }

}
