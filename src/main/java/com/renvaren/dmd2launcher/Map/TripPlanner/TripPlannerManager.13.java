package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart.routingProfiles;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.WaypointTrip;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.oscim.core.GeoPoint;

public class TripPlannerManager {
    private final MapInstance mapInstance;

    //UI elements
    private ConstraintLayout points_tools_button_1;
    private ConstraintLayout points_tools_buttons_2;
    private ConstraintLayout points_tools_buttons_3;
    private ConstraintLayout point_options_buttons;
    private AppCompatImageView tracks_panel_position2_button_icon;
    private ConstraintLayout profile_selection_container;
    private ConstraintLayout save_profile_button;
    private ConstraintLayout tracks_tools_button_1;
    private ConstraintLayout tracks_tools_buttons_2;
    private ConstraintLayout tracks_tools_buttons_3;
    private ConstraintLayout tracks_options_buttons;
    private ConstraintLayout waypoint_selection;
    private ConstraintLayout waypoint_options_buttons;
    private ConstraintLayout instructions_container;
    private TextView instructionText;
    private ConstraintLayout right_panel_button_profile;
    private ConstraintLayout right_panel_button_recommend;
    private ConstraintLayout poi_fav_selection;
    private TextView length;
    private TextView time;
    private AppCompatImageView profile_settings_button;
    private TripAutoPOI tripAutoPOI;
    private boolean autoPlanSuppressTripAutoPoi = false;

    /**
     * When true, selecting points or parts only shows a message telling the user to start the full
     * planner.
     */
    public boolean quickMode = false;

    /**
     * While true, selecting points or parts is refused with a toast.
     */
    public boolean isCalculating = false;

    //Variables that handle the edit mode
    private int waypointOptionMode = 0;
    /**
     * Mode 1 keeps a point selected when it is tapped again, and any non-zero mode blocks part
     * selection.
     */
    private int pointOptionMode = 0;
    private int track_edit_mode = 0;
    /**
     * Mode 3 leaves waypoint_selection open when a point or part is selected.
     */
    private int tools_mode = 1;

    // The variables that hold the selected items for editing
    private WaypointTrip selectedWaypointTrip = null;

    private Point selectedPoint = null;
    public RoutedPart selectedPart = null;

    // Profile selection of the active section
    private int activeSelectionTop = 1;
    private boolean activeSelectionAvoidTolls = false;
    private boolean activeSelectionAvoidMotorways = false;
    /**
     * 1 is easy, 2 is medium, and any other value is hard.
     */
    private int activeSelectionOffMode = 1;

    // Point waiting to be inserted into a tapped route line
    private GeoPoint pendingPointForTapLine = null;

    private List<Section> sections;

    // Snapshot types for the planner state
    private static class TripPlannerState {
        private final List<SectionState> sections = new ArrayList<>();
        private final List<WaypointState> waypoints = new ArrayList<>();
    }

    private static class SectionState {
        private final List<GeoPoint> points   = new ArrayList<>();
        private final List<SegmentState> segments = new ArrayList<>();
        private String title;
    }

    private static class SegmentState {
        private final List<GeoPoint> pathPoints = new ArrayList<>();
        private final int mode;
        private final routingProfiles profile;
        private final double length;
        private final int time;

        private SegmentState(int mode, routingProfiles profile, double length, int time) {
            this.mode = mode;
            this.profile = profile;
            this.length = length;
            this.time = time;
        }
    }

    private static class WaypointState {
        private final WaypointTypes type;
        private final GeoPoint location;
        private final String title;
        private final String description;

        private WaypointState(WaypointTypes type, GeoPoint location, String title, String description) {
            this.type = type;
            this.location = location;
            this.title = title;
            this.description = description;
        }
    }

    public void setActiveEditPoint(Point point) {
        if (quickMode) {
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        if (isCalculating) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        // If a section is selected close it
        if (selectedPart != null) {
            setActiveRoutedPart(null);
        }

        // If a waypoint is selected close it
        if (selectedWaypointTrip != null) {
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode = 0;
        }

        // If settings panel is open close it
        if (tools_mode != 3 && waypoint_selection.getVisibility() == View.VISIBLE && waypoint_selection != null) {
            Animate.viewSlideAwayLeftCallback(waypoint_selection);

        }

        // Deselect when the selection is cleared, or when the same point is tapped again in any
        // mode but 1; mode 1 is the only one that keeps a re-tapped point selected.
        if ((selectedPoint != null && point == null) || (selectedPoint == point && getPointOptionMode() != 1)) {
            if (selectedPoint != null && selectedPoint.getSection() != null)
                selectedPoint.getSection().resetSelectedPoint();
            // INVISIBLE keeps the layout space, whereas the waypoint options use GONE, which
            // releases it.
            point_options_buttons.setVisibility(View.INVISIBLE);
            pointOptionMode = 0;
        } else {
            // This is the previous selection, so this branch runs when moving from one point to
            // another. Mode 1 carries over to the new point; any other mode is reset and the three
            // tool buttons lose their highlight.
            if (selectedPoint != null) {
                instructionText.setText("You can move the point to another location or delete it!");
                Animate.viewPulse2(instructions_container);
                point_options_buttons.setVisibility(View.VISIBLE);
                if (getPointOptionMode() != 1) {
                    pointOptionMode = 0;
                    points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                    points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
                    points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
                }
            } else {
                point_options_buttons.setVisibility(View.VISIBLE);
                pointOptionMode = 0;
            }
        }
        // Assigned last so that every check above compares against the previous selection.
        selectedPoint = point;

    }

    // #################PART EDITING################
    // Called when a part is selected or deselected
    public void setActiveRoutedPart(RoutedPart part) {
        // Tap-line mode takes priority over quickMode and isCalculating, so a pending point is
        // inserted rather than the part selected. A null part falls through and leaves the pending
        // point in place.
        if (pendingPointForTapLine != null && part != null) {
            handleTapLineSelection(part);
            return;
        }
        if (quickMode) {
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        if (isCalculating) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        // While a point is in a non-zero edit mode, part taps are ignored so that the point edit
        // is not interrupted.
        if (selectedPoint != null && pointOptionMode != 0) {
            return;
        }
        // Tapping the selected part again, or passing null, toggles the selection off. If both are
        // null, it also returns here, so part is never null past this block.
        if ((selectedPart != null && part == null) || selectedPart == part) {
            if (selectedPart != null) selectedPart.setPartNotSelected();
            selectedPart = null;
            // A null part brings back the general routing-profile panel instead of the part's
            // profile.
            setSectionProfile(null);
            if (tracks_options_buttons != null) {
                track_edit_mode = 0;
                tracks_options_buttons.setVisibility(View.GONE);
                tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
                tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            }

            return;
        }

        instructionText.setText("Section Selected - edit it or change profile!");
        Animate.viewPulse2(instructions_container);
        // If settings panel is open close it
        if (tools_mode != 3 && waypoint_selection.getVisibility() == View.VISIBLE) {
            if (waypoint_selection != null)
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
        }


        // If a point is selected close it
        if (selectedPoint != null) {
            selectedPoint.setNotSelected();
            selectedPoint.getSection().resetSelectedPoint();
            point_options_buttons.setVisibility(View.INVISIBLE);
            pointOptionMode = 0;
            selectedPoint = null;
        }

        if (selectedWaypointTrip != null) {
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode = 0;
            selectedWaypointTrip = null;
        }


        if (selectedPart != null) selectedPart.setPartNotSelected();

        selectedPart = part;
        selectedPart.setPartSelected();

        if (tracks_options_buttons != null) {
            tracks_options_buttons.setVisibility(View.VISIBLE);
        }
        // Mode 1 shows the route icon; every other mode shows the line icon.
        if (selectedPart.getMode() == 1) {
            tracks_panel_position2_button_icon.setImageResource(R.drawable.icon_button_route);

        } else {
            tracks_panel_position2_button_icon.setImageResource(R.drawable.icon_button_line);
        }
        setSectionProfile(selectedPart);
    }

    private void updateActiveSectionProfile() {
        if (selectedPart == null) return;
        // Recorded before setProfile so that undo restores the part's earlier profile.
        recordUndoState();
        // Top 1 is fast, 2 is fun, and any other value is off-road; off mode 1 is easy, 2 is
        // medium, and any other value is hard. For example, top=2 with tolls avoided and motorways
        // allowed gives road_fun_avoid_tolls.
        if (activeSelectionTop == 1) {
            // Fast routing
            if (activeSelectionAvoidTolls && activeSelectionAvoidMotorways) {
                selectedPart.setProfile(routingProfiles.road_fast_avoid_both);
            } else if (activeSelectionAvoidTolls) {
                selectedPart.setProfile(routingProfiles.road_fast_avoid_tolls);
            } else if (activeSelectionAvoidMotorways) {
                selectedPart.setProfile(routingProfiles.road_fast_avoid_motorways);
            } else {
                selectedPart.setProfile(routingProfiles.road_fast_all);
            }
        } else if (activeSelectionTop == 2) {
            // Fun routing
            if (activeSelectionAvoidTolls && activeSelectionAvoidMotorways) {
                selectedPart.setProfile(routingProfiles.road_fun_avoid_both);
            } else if (activeSelectionAvoidTolls) {
                selectedPart.setProfile(routingProfiles.road_fun_avoid_tolls);
            } else if (activeSelectionAvoidMotorways) {
                selectedPart.setProfile(routingProfiles.road_fun_avoid_motorways);
            } else {
                selectedPart.setProfile(routingProfiles.road_fun_all);
            }
        } else {
            // Off-road mode
            if (activeSelectionOffMode == 1) {
                selectedPart.setProfile(routingProfiles.off_road_easy);
            } else if (activeSelectionOffMode == 2) {
                selectedPart.setProfile(routingProfiles.off_road_medium);
            } else {
                selectedPart.setProfile(routingProfiles.off_road_hard);
            }
        }
        setSectionProfile(selectedPart);
    }

    /**
     * This is the reverse of updateActiveSectionProfile: it loads the part's profile into the
     * selection state and UI. Only mode-1 parts show the profile button; other modes hide the
     * container or the button.
     */
    private void setSectionProfile(RoutedPart part) {
        if (part != null) {
            if (part.getMode() == 1) {
                right_panel_button_profile.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected_darker);
                if (right_panel_button_profile.getVisibility() != View.VISIBLE)
                    Animate.viewSlideInRightCallback(right_panel_button_profile);

                // There is no default case, so any other profile leaves the previous selection
                // state and UI unchanged.
                switch (part.getProfile()) {
                    case road_fast_all:
                    case road_fast_avoid_tolls:
                    case road_fast_avoid_motorways:
                    case road_fast_avoid_both:
                        activeSelectionTop = 1;
                        // avoid_both sets both flags; the plain "all" profile clears both.
                        activeSelectionAvoidTolls = ((part.getProfile() == routingProfiles.road_fast_avoid_both) || (part.getProfile() == routingProfiles.road_fast_avoid_tolls));
                        activeSelectionAvoidMotorways = (part.getProfile() == routingProfiles.road_fast_avoid_both) || (part.getProfile() == routingProfiles.road_fast_avoid_motorways);
                        updateProfileSelectionUI(activeSelectionTop, activeSelectionAvoidTolls, activeSelectionAvoidMotorways, 0);
                        break;
                    case road_fun_all:
                    case road_fun_avoid_tolls:
                    case road_fun_avoid_motorways:
                    case road_fun_avoid_both:
                        activeSelectionTop = 2;
                        activeSelectionAvoidTolls = ((part.getProfile() == routingProfiles.road_fun_avoid_both) || (part.getProfile() == routingProfiles.road_fun_avoid_tolls));
                        activeSelectionAvoidMotorways = (part.getProfile() == routingProfiles.road_fun_avoid_both) || (part.getProfile() == routingProfiles.road_fun_avoid_motorways);
                        updateProfileSelectionUI(activeSelectionTop, activeSelectionAvoidTolls, activeSelectionAvoidMotorways, 0);
                        break;
                    case off_road_easy:
                    case off_road_medium:
                    case off_road_hard:
                        // The off-road case leaves the stored avoid flags untouched and passes
                        // false for both to the UI, so they reappear when switching back to a road
                        // profile.
                        activeSelectionTop = 3;
                        // For example, off_road_medium gives 2 and off_road_hard gives 3.
                        activeSelectionOffMode = (part.getProfile() == routingProfiles.off_road_easy) ? 1 : (part.getProfile() == routingProfiles.off_road_medium ? 2 : 3);
                        updateProfileSelectionUI(activeSelectionTop, false, false, activeSelectionOffMode);
                        break;

                }
            } else {
                if (profile_selection_container.getVisibility() == View.VISIBLE) {
                    profile_selection_container.setVisibility(View.INVISIBLE);
                    if (profile_settings_button != null)
                        profile_settings_button.setVisibility(View.GONE);
                } else if (right_panel_button_profile.getVisibility() == View.VISIBLE) {
                    right_panel_button_profile.setVisibility(View.INVISIBLE);
                }
            }


        } else {
            right_panel_button_profile.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
            if (profile_selection_container.getVisibility() == View.VISIBLE) {
                // An open panel is closed through the save button's own click handler, not by
                // hiding it directly.
                save_profile_button.callOnClick();
            } else if (right_panel_button_profile.getVisibility() != View.VISIBLE)
                Animate.viewSlideInRightCallback(right_panel_button_profile);

            setRoutingProfile();
        }
    }

    private void showPOIfavorite() {
        if (poi_fav_selection != null) {
            instructionText.setText("Select POI types to display as recommendations.");
            Animate.viewPulse2(instructions_container);
            Animate.viewSlideInRightCallback(poi_fav_selection);
        }
    }

    private void hidePOIfavorite() {
        if (poi_fav_selection != null) {
            Animate.viewSlideInRightCallback(right_panel_button_recommend);
            getTripAutoPOI().dialogApplyPressed();
        }
    }

    /**
     * Created lazily on first use and reused after that.
     */
    public TripAutoPOI getTripAutoPOI() {
        if (tripAutoPOI == null) {
            tripAutoPOI = new TripAutoPOI(mapInstance);
        }
        return tripAutoPOI;
    }

    public boolean shouldSuppressTripAutoPoi() {
        return autoPlanSuppressTripAutoPoi;
    }

    // ================= Utility methods ================
    public void addPartSplit(GeoPoint point) {
        // Only the last part of the last section is split. If there are no sections, or the last
        // section has no parts, nothing happens and no undo state is recorded.
        if (sections == null || sections.isEmpty()) return;
        if (sections.get(sections.size() - 1).getRoutedParts().isEmpty()) return;
        RoutedPart lastPart = sections.get(sections.size() - 1).getRoutedParts().get(
                sections.get(sections.size() - 1).getRoutedParts().size() - 1
        );
        recordUndoState();
        sections.get(sections.size() - 1).SplitPart(lastPart, point);
        mapInstance.getTripPlannerManager().setActiveRoutedPart(null);
    }

    private void enableTapLineMode(GeoPoint pointToAdd) {
        pendingPointForTapLine = pointToAdd;
        Toast.makeText(mapInstance.getContext(),
                "Tap on a route line to insert the point there",
                Toast.LENGTH_LONG).show();
        instructionText.setText("Tap on a route line to insert the new point");
        Animate.viewPulse2(instructions_container);
    }

    // Inserts the pending point into the tapped route line
    public void handleTapLineSelection(RoutedPart tappedPart) {
        // If the tapped part belongs to no section, the pending point stays set and the next tap
        // tries again. Undo is recorded only when a split actually happens.
        if (pendingPointForTapLine == null) return;
        Section targetSection = null;
        if (sections != null) {
            for (Section section : sections) {
                if (section.getRoutedParts().contains(tappedPart)) {
                    targetSection = section;
                    break;
                }
            }
        }
        if (targetSection != null) {
            recordUndoState();
            targetSection.SplitPart(tappedPart, pendingPointForTapLine);
            pendingPointForTapLine = null;
        }
    }

    // ===== Tap screen to edit =======
    public void screenTap(GeoPoint screenPressPoint) {
    }

    /**
     * Picks the part whose start or end point is nearest; distance to the line between them is not
     * considered. Parts missing either endpoint are skipped. On a tie the strict comparison keeps
     * the first part found.
     */
    private void insertPointAutomatic(GeoPoint pointToAdd) {
        if (sections == null || sections.isEmpty() || pointToAdd == null) return;
        RoutedPart closestPart = null;
        Section closestSection = null;
        double minDistance = Double.MAX_VALUE;
        for (Section section : sections) {
            for (RoutedPart part : section.getRoutedParts()) {
                if (part.getStartPoint() == null || part.getEndPoint() == null) continue;
                double distanceToStart = part.getStartPoint().getLocation().sphericalDistance(pointToAdd);
                double distanceToEnd = part.getEndPoint().getLocation().sphericalDistance(pointToAdd);
                double minPartDistance = Math.min(distanceToStart, distanceToEnd);
                if (minPartDistance < minDistance) {
                    minDistance = minPartDistance;
                    closestPart = part;
                    closestSection = section;
                }
            }
        }
        if (closestPart != null && closestSection != null) {
            recordUndoState();
            closestSection.SplitPart(closestPart, pointToAdd);
        }
    }

    // #################################POI PATHFINDING###################################

    private static class AutoPlanRouteSegment {
        final RoutedPart part;
        final List<GeoPoint> pathPoints;

        AutoPlanRouteSegment(RoutedPart part, List<GeoPoint> pathPoints) {
            this.part = part;
            this.pathPoints = pathPoints;
        }
    }

    private static class PoiCandidate {
        final String key;
        final GeoPoint point;
        final double distanceMeters;

        PoiCandidate(String key, GeoPoint point, double distanceMeters) {
            this.key = key;
            this.point = point;
            this.distanceMeters = distanceMeters;
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives need the extra 360. For example, -90
     * gives 270, 370 gives 10 and 360 gives 0.
     */
    private float normalizeAutoPlanBearing(float bearing) {
        float normalized = bearing % 360f;
        if (normalized < 0f) normalized += 360f;
        return normalized;
    }

    /**
     * Values 1 to 5 pass through, and zero or negative values give 1. Larger values fall into
     * steps of 20: 6 to 20 gives 1, 21 to 40 gives 2, and so on up to anything above 80, which
     * gives 5. For example, 35 gives 2 and 150 gives 5.
     */
    private int normalizeAutoPlanPreference(int preference) {
        if (preference <= 0) return 1;
        if (preference <= 5) return preference;
        if (preference <= 20) return 1;
        if (preference <= 40) return 2;
        if (preference <= 60) return 3;
        if (preference <= 80) return 4;
        return 5;
    }

    private static class AutoPlanRouteLocation {
        final RoutedPart part;
        final GeoPoint point;
        final double distanceMeters;

        AutoPlanRouteLocation(RoutedPart part, GeoPoint point, double distanceMeters) {
            this.part = part;
            this.point = point;
            this.distanceMeters = distanceMeters;
        }
    }

    private static class AutoPlanQueueItem {
        final GeoPoint point;
        final routingProfiles profile;

        AutoPlanQueueItem(GeoPoint point, routingProfiles profile) {
            this.point = point;
            this.profile = profile;
        }
    }

    private static class AutoPlanFuelStop {
        final RoutedPart part;
        final GeoPoint point;
        final double distanceMeters;

        AutoPlanFuelStop(RoutedPart part, GeoPoint point, double distanceMeters) {
            this.part = part;
            this.point = point;
            this.distanceMeters = distanceMeters;
        }
    }

    private static class AutoPlanProfilePlan {
        final int preference;
        final int pointCount;
        final List<routingProfiles> profiles;
        final routingProfiles primaryProfile;

        AutoPlanProfilePlan(int preference, int pointCount, List<routingProfiles> profiles, routingProfiles primaryProfile) {
            this.preference = preference;
            this.pointCount = pointCount;
            // A null list is replaced with an empty one so that callers can iterate profiles
            // without a null check.
            this.profiles = profiles == null ? new ArrayList<>() : profiles;
            this.primaryProfile = primaryProfile;
        }
    }

    private static class AutoPlanFuelPlan {
        final List<AutoPlanFuelStop> stops = new ArrayList<>();
        final List<GeoPoint> waypoints = new ArrayList<>();
    }

    private static class ResolvedAutoPlanPoints {
        final List<AutoPlanQueueItem> routeItems;
        final List<GeoPoint> fuelStops;

        ResolvedAutoPlanPoints(List<AutoPlanQueueItem> routeItems, List<GeoPoint> fuelStops) {
            this.routeItems = routeItems;
            this.fuelStops = fuelStops;
        }
    }
}
