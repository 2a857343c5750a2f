package com.renvaren.dmd2launcher.Map.TripPlanner;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapControls;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.WaypointTrip;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import java.util.List;
import org.oscim.core.GeoPoint;

/**
 * Drives the trip planner overlay. Its views are inflated once, on the first start(), and the same
 * view is reattached to the dialogs container on every later start().
 */
public class TripPlannerManager {

    private View inflatedView;
    private TextView save_profile_button_text;

    /**
     * Follow-location state captured on start(). When following was already paused, this holds the
     * state from before that pause rather than the paused state.
     */
    public MapControls.followLocationState previousFollow = null;

    private ConstraintLayout bottom;
    private ConstraintLayout center_center;
    //Progress spinner
    private ProgressBar loading_spinner;

    private TextView instructionText;
    private TextView time;
    private TextView length;

    //Save
    private ConstraintLayout save_profile_button;

    //center_right
    private ConstraintLayout center_right;
    private ConstraintLayout quick_mode_full_router_button;
    private ConstraintLayout quick_mode_abort_button;

    private ConstraintLayout instructions_container;
    private ConstraintLayout point_options_buttons;
    private ConstraintLayout tracks_options_buttons;
    private ConstraintLayout waypoint_options_buttons;
    private ConstraintLayout buttons_right_container;
    //Quick mode
    private ConstraintLayout quick_mode_container;
    //Auto-undo panel
    private ConstraintLayout auto_undo;

    //Point tools
    private ConstraintLayout points_tools_button_1;
    private ConstraintLayout points_tools_buttons_2;
    private ConstraintLayout points_tools_buttons_3;

    private ConstraintLayout tracks_tools_button_1;
    private ConstraintLayout tracks_tools_buttons_2;
    private AppCompatImageView tracks_panel_position2_button_icon;
    private ConstraintLayout tracks_tools_buttons_3;

    private ConstraintLayout waypoint_tools_button_1;
    private ConstraintLayout waypoint_tools_buttons_2;
    private ConstraintLayout waypoint_tools_buttons_3;
    private ConstraintLayout waypoint_tools_buttons_4;

    private ConstraintLayout tools_right_panel_position1_button;
    private ConstraintLayout tools_right_panel_position2_button;
    private ConstraintLayout tools_right_panel_position3_button;

    private ConstraintLayout right_panel_button_profile;
    private AppCompatImageView right_panel_button_profile_icon;
    private ConstraintLayout right_panel_button_search;
    private ConstraintLayout right_panel_button_auto;
    private ConstraintLayout right_panel_button_recommend;
    private ConstraintLayout right_panel_button_undo;
    private ConstraintLayout right_panel_button_redo;

    //POIfav Selection
    private ConstraintLayout poi_fav_selection;
    private POIfavAdapter poIfavAdapter;
    private RecyclerView poi_fav_list;

    //WayPoint Types Selection
    private ConstraintLayout waypoint_selection;
    private WaypointIconsAdapter waypointIconsAdapter;
    private RecyclerView waypoint_icon_list;
    private WaypointTypes selectedWaypointType;
    private List<Section> sections;
    /**
     * Set by start(). It stays true even when inflation fails and start() returns early.
     */
    public boolean active = false;
    private boolean state = false;
    private final MapInstance mapInstance;
    /**
     * Reset to false on every start(), together with hiding the quick mode panel.
     */
    public boolean quickMode = false;
    /**
     * When non-null, picking a waypoint icon retypes this waypoint straight away instead of only
     * choosing the type for the next one.
     */
    private WaypointTrip selectedWaypointTrip = null;


    /**
     * Enters planning mode. It stores the follow state to restore, pauses following, minimizes the
     * map and hides the home widgets, bottom menu and zoom buttons. The views are built only on
     * the first call.
     */
    public void start(List<GeoPoint> points){

        active = true;
        state = true;
        resetUndoRedo();
        // If following is already paused, the current follow state is the paused one. Taking the
        // saved previous state keeps the state from before any pause.
        if(mapInstance.getMapControls().getIsFollowLocationPaused() && mapInstance.getMapControls().getPrevFollowState()!=null){
            previousFollow = mapInstance.getMapControls().getPrevFollowState();
        }else{
            previousFollow = mapInstance.getMapControls().getFollowLocation();
        }
        mapInstance.getMapControls().pauseFollowLocation(true);
        mapInstance.getUiManager().setMinimizedMapMode();

        mapInstance.getCallbacksInterface().setWidgetsVisibilityForSettings(true);
        mapInstance.getCallbacksInterface().setBottomMenuVisible(false);
        mapInstance.getUiManager().setZoomButtonsVisibility(false);

        // inflatedView stays null after a failed inflation, so every start() retries until it
        // succeeds.
        if(inflatedView==null){
            initTripPlannerViews();
            // Inflation failed. This undoes the three visibility changes made above so the map is
            // not left without its menu and zoom buttons. The follow pause and minimized mode are
            // not undone.
            if(inflatedView==null){
                mapInstance.getCallbacksInterface().setWidgetsVisibilityForSettings(false);
                mapInstance.getCallbacksInterface().setBottomMenuVisible(true);
                mapInstance.getUiManager().setZoomButtonsVisibility(true);
                return;
            }

            // These steps all read inflatedView and must come after initTripPlannerViews().
            // updateUndoRedoButtons() runs last because it needs the undo and redo buttons, which
            // initSearchAndUndoButtons() looks up.
            initPointAndTrackTools();
            initRoutingModeButtons();
            initProfileButtons();
            initSearchAndUndoButtons();
            initProfileSettings();
            initFinishAndQuickMode();
            updateUndoRedoButtons();
        }
        center_center.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.VISIBLE);
        buttons_right_container.setVisibility(View.VISIBLE);

        quick_mode_container.setVisibility(View.GONE);
        // Every session starts in the non-quick state, so the button reads "close" with the dark
        // gradient.
        save_profile_button_text.setText(R.string.close);
        quickMode = false;
        save_profile_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_dark);


        // The view was inflated with attachToRoot false. Removing it first avoids adding a view
        // that already has a parent on a repeated start(), and the add places it on top of the
        // container.
        mapInstance.getDialogsContainer().removeView(inflatedView);
        mapInstance.getDialogsContainer().addView(inflatedView);
        initPointsAndAnimate(points);
    }

    /**
     * Inflates the overlay and wires the POI favourite and waypoint type panels. On any inflation
     * exception it logs and returns, leaving inflatedView null so start() can detect the failure.
     */
    private void initTripPlannerViews() {
        try{
            // The container is passed so layout params resolve against it. The view is attached
            // later, in start().
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_trip_planner_map_overlay, mapInstance.getDialogsContainer(), false);
        }catch (Exception e){
            Log.e("TripPlanner","Failed to inflate trip planner layout: "+e.getMessage());
            return;
        }

        center_center = inflatedView.findViewById(R.id.center_center);
        bottom = inflatedView.findViewById(R.id.bottom);
        save_profile_button_text = inflatedView.findViewById(R.id.save_profile_button_text);
        quick_mode_container = inflatedView.findViewById(R.id.quick_mode_container);
        auto_undo = inflatedView.findViewById(R.id.auto_undo);
        quick_mode_full_router_button = inflatedView.findViewById(R.id.quick_mode_full_router_button);
        quick_mode_abort_button =inflatedView.findViewById(R.id.quick_mode_abort_button);

        instructions_container = inflatedView.findViewById(R.id.instructions_container);
        instructionText = inflatedView.findViewById(R.id.instructions_text);

        time = inflatedView.findViewById(R.id.time);
        length = inflatedView.findViewById(R.id.length);

        point_options_buttons = inflatedView.findViewById(R.id.point_options_buttons);
        // INVISIBLE rather than GONE, so the point options keep their space in the layout while
        // hidden.
        point_options_buttons.setVisibility(View.INVISIBLE);

        buttons_right_container = inflatedView.findViewById(R.id.buttons_right_container);
        center_right = inflatedView.findViewById(R.id.center_right);

        //Progress Indicator
        loading_spinner = inflatedView.findViewById(R.id.loading_spinner);

        //POIfav Selection
        poi_fav_selection = inflatedView.findViewById(R.id.poi_fav_selection);
        poi_fav_list = inflatedView.findViewById(R.id.poi_fav_list);
        poi_fav_list.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));

        // The adapter gets the POI list that the POI search manager auto-loads. Toggling rows in
        // the list_line_icon_text_switch layout works on that list.
        poIfavAdapter = new POIfavAdapter(mapInstance.getContext(), R.layout.list_line_icon_text_switch, mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs(), mapInstance);
        poi_fav_list.setAdapter(poIfavAdapter);
        ConstraintLayout POI_apply_button = inflatedView.findViewById(R.id.POI_apply_button);

        right_panel_button_recommend = inflatedView.findViewById(R.id.right_panel_button_recommend);
        right_panel_button_recommend.setOnClickListener(view -> {
            Animate.viewSlideOutRightCallback(right_panel_button_recommend, this::showPOIfavorite);
        });

        POI_apply_button.setOnClickListener(view -> {
            instructionText.setText("You can tap on POI icons to add them to your route.");
            Animate.viewPulse2(instructions_container);
            // The hide is posted to the main thread because the slide-out callback runs when the
            // animation ends.
            Animate.viewSlideOutRightCallback(poi_fav_selection, () -> mapInstance.getMainThreadHandler().post(this::hidePOIfavorite));
        });


        //Waypoint Selection
        waypoint_selection = inflatedView.findViewById(R.id.waypoint_selection);
        waypoint_selection.setVisibility(View.GONE);
        waypoint_icon_list = inflatedView.findViewById(R.id.waypoint_icon_list);
        waypoint_options_buttons = inflatedView.findViewById(R.id.waypoints_options_buttons);
        waypoint_tools_button_1 = inflatedView.findViewById(R.id.right_panel_position1_button_waypoints);
        waypoint_tools_buttons_2 = inflatedView.findViewById(R.id.right_panel_position2_button_waypoints);
        waypoint_tools_buttons_3 = inflatedView.findViewById(R.id.right_panel_position3_button_waypoints);
        waypoint_tools_buttons_4 = inflatedView.findViewById(R.id.right_panel_position4_button_waypoints);

        waypoint_options_buttons.setVisibility(View.GONE);

        waypoint_icon_list.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));
        waypointIconsAdapter = new WaypointIconsAdapter(mapInstance.getContext(), R.layout.list_line_icon_text, GpxUtils.getWaypointTypeList(), mapInstance);
        // A tap stores the type for the next long press. It also applies the type at once to a
        // waypoint that is already selected.
        waypointIconsAdapter.setClickListener((view, position) -> {
            selectedWaypointType = waypointIconsAdapter.getItem(position);
            instructionText.setText("Long press anywhere on the map to add the Waypoint!");
            Animate.viewPulse2(instructions_container);
            if(selectedWaypointTrip!=null) {
                getWaypointsManager().setNewType(selectedWaypointTrip, selectedWaypointType);
            }
        });
        waypoint_icon_list.setAdapter(waypointIconsAdapter);

        // Each waypoint tool plays its press animation first, then posts its action to the main
        // thread.
        waypoint_tools_button_1.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button1WaypointTap), waypoint_tools_button_1));
        waypoint_tools_buttons_2.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button2WaypointTap), waypoint_tools_buttons_2));
        waypoint_tools_buttons_3.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button3WaypointTap), waypoint_tools_buttons_3));
        waypoint_tools_buttons_4.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button4WaypointTap), waypoint_tools_buttons_4));
    }

    /**
     * The button 2 listener refers to points_tools_buttons_3 before that field is assigned. This
     * works because the field is read only when the lambda runs on a click. The track buttons
     * follow the same pattern.
     */
    private void initPointAndTrackTools() {
        points_tools_button_1 = inflatedView.findViewById(R.id.right_panel_position1_button);
        points_tools_button_1.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button1Tap), points_tools_button_1));

        points_tools_buttons_2 = inflatedView.findViewById(R.id.right_panel_position2_button);
        // The three point tool buttons form one segmented control. Exactly one of them shows the
        // selected background. Button 1 sets its own backgrounds inside button1Tap.
        points_tools_buttons_2.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
            points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            button2Tap();

        }), points_tools_buttons_2));

        points_tools_buttons_3 = inflatedView.findViewById(R.id.right_panel_position3_button);
        points_tools_buttons_3.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);

            button3Tap();

        }), points_tools_buttons_3));

        //Tracks Tools
        tracks_options_buttons = inflatedView.findViewById(R.id.tracks_options_buttons);
        // Track tools start hidden. The point tools are shown by default.
        tracks_options_buttons.setVisibility(View.GONE);
        tracks_tools_button_1 = inflatedView.findViewById(R.id.tracks_panel_position1_button);
        tracks_tools_button_1.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

            tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
            tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            TrackButton1Tap();

        }), tracks_tools_button_1));

        tracks_tools_buttons_2 = inflatedView.findViewById(R.id.tracks_panel_position2_button);

        tracks_panel_position2_button_icon = inflatedView.findViewById(R.id.tracks_panel_position2_button_icon);

        tracks_tools_buttons_2.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
            tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            TrackButton2Tap();

        }), tracks_tools_buttons_2));

        tracks_tools_buttons_3 = inflatedView.findViewById(R.id.tracks_panel_position3_button);
        tracks_tools_buttons_3.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);

            TrackButton3Tap();

        }), tracks_tools_buttons_3));
    }

    /**
     * A segmented control for routing, line and waypoint modes. Each handler marks its own segment
     * selected and the other two unselected before switching mode.
     */
    private void initRoutingModeButtons() {
        tools_right_panel_position1_button = inflatedView.findViewById(R.id.tools_right_panel_position1_button);
        tools_right_panel_position1_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

            tools_right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
            tools_right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tools_right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            tools_routing_mode();
        }), tools_right_panel_position1_button));

        tools_right_panel_position2_button = inflatedView.findViewById(R.id.tools_right_panel_position2_button);
        tools_right_panel_position2_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

            tools_right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tools_right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
            tools_right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

            tools_line_mode();
        }), tools_right_panel_position2_button));

        tools_right_panel_position3_button = inflatedView.findViewById(R.id.tools_right_panel_position3_button);
        tools_right_panel_position3_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            tools_right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tools_right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tools_right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);

            tools_waypoint_mode();
        }), tools_right_panel_position3_button));
    }

    private void initProfileButtons() {
        //Profile
        right_panel_button_profile_icon = inflatedView.findViewById(R.id.right_panel_button_profile_icon);

        right_panel_button_profile = inflatedView.findViewById(R.id.right_panel_button_profile);
        // The button slides out first, and the profile panel opens from the animation callback.
        right_panel_button_profile.setOnClickListener(view -> Animate.viewSlideOutRightCallback(right_panel_button_profile, this::showRoutingProfile));
    }

    private void initSearchAndUndoButtons() {
        right_panel_button_search = inflatedView.findViewById(R.id.right_panel_button_search);
        right_panel_button_search.setOnClickListener(view -> Animate.viewSlideOutRightCallback(right_panel_button_search, () -> {
            // The search is centred on the end point of the last routed part of the last section.
            // With no sections, or an empty last section, it falls back to the current GPS fix.
            // With neither available, only a toast is shown.
            if(sections!=null && !sections.isEmpty() && sections.get(sections.size()-1).getRoutedParts()!=null && !sections.get(sections.size()-1).getRoutedParts().isEmpty()){
                mapInstance.getLocationsManager().showLocationManagerRootForPlanner(sections.get(sections.size()-1).getRoutedParts().get(sections.get(sections.size()-1).getRoutedParts().size()-1).getEndPoint().getLocation());
            }else{
                if(mapInstance.location!=null){
                    mapInstance.getLocationsManager().showLocationManagerRootForPlanner(new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude()));
                }else{
                    Toast.makeText(mapInstance.getContext(),"No location available yet...",Toast.LENGTH_SHORT).show();
                }
            }

        }));


        //Auto
        right_panel_button_auto = inflatedView.findViewById(R.id.right_panel_button_auto);
        // The auto planner button may be missing from the layout, so the listener is set only when
        // findViewById finds it.
        if(right_panel_button_auto!=null){
            right_panel_button_auto.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::showAutoPlannerDialog), right_panel_button_auto));
        }


        //Undo
        right_panel_button_undo = inflatedView.findViewById(R.id.right_panel_button_undo);
        right_panel_button_redo = inflatedView.findViewById(R.id.right_panel_button_redo);

        // Undo and redo are posted to the main thread after the press animation, like the other
        // tool buttons.
        right_panel_button_undo.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::undo), right_panel_button_undo));
        right_panel_button_redo.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::redo), right_panel_button_redo));
    }
}
