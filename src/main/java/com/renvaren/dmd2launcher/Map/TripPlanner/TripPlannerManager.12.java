package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.WaypointTrip;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

/**
 * Holds the planner's editing state: the tool mode, the one selected point, waypoint or routed
 * part, and the highlight of each segmented button group. Every handler first checks quickMode,
 * and most editing handlers also check isCalculating.
 */
public class TripPlannerManager  {


    /**
     * When true, every editing handler only shows a hint to start the full planner and changes no
     * state.
     */
    public boolean quickMode = false;
    /**
     * While true, editing handlers show a toast and do nothing. The close/deselect handlers do not
     * check it.
     */
    public boolean isCalculating = false;


    private ConstraintLayout tracks_options_buttons;
    private ConstraintLayout points_tools_button_1;
    private ConstraintLayout points_tools_buttons_2;
    private ConstraintLayout points_tools_buttons_3;
    private ConstraintLayout tracks_tools_button_1;
    private ConstraintLayout tracks_tools_buttons_2;
    private ConstraintLayout tracks_tools_buttons_3;
    private ConstraintLayout waypoint_tools_button_1;
    private ConstraintLayout waypoint_tools_buttons_2;
    private ConstraintLayout waypoint_tools_buttons_3;
    private ConstraintLayout waypoint_tools_buttons_4;
    private ConstraintLayout waypoint_selection;

    private ConstraintLayout right_panel_button_profile;

    private ConstraintLayout point_options_buttons;

    private AppCompatImageView profile_settings_button;

    private TextView instructionText;

    private ConstraintLayout instructions_container;



    private final MapInstance mapInstance;
    private ConstraintLayout waypoint_options_buttons;

    private Section activeSection = null;
    /**
     * 1 means a waypoint move is armed and the next long press on the map moves it. 0 means idle.
     */
    private int waypointOptionMode = 0;
    /**
     * 1 means a point move is armed and the next long press moves the selected point. 0 means
     * idle.
     */
    private int pointOptionMode = 0;
    /**
     * 0 means no track tool, 1 means split is armed (the next tap on the active track splits it),
     * and 2 is set by the lines/calculated toggle.
     */
    private int track_edit_mode = 0;
    private ConstraintLayout profile_selection_container;

    /**
     * 1 is routing, 2 is straight lines, 3 is waypoint placement. It is changed only by the
     * tools_* methods.
     */
    private int tools_mode = 1;


    private WaypointTrip selectedWaypointTrip = null;

    private Point selectedPoint = null;
    public RoutedPart selectedPart=null;

    private AppCompatImageView tracks_panel_position2_button_icon;


    private void button1Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(!isCalculating) {

            // Toggles the move mode. The three point buttons form one segmented control, so the
            // other two are always drawn unselected here.
            if (pointOptionMode == 1) {
                pointOptionMode = 0;
                points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
                points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);

            } else {
                if (instructions_container != null) {
                    instructionText.setText("Long press anywhere on the map to move the point");
                    Animate.viewPulse2(instructions_container);
                }

                pointOptionMode = 1;
                points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
                points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
                points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);


            }


        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    private void button2Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        if(!isCalculating) {

            pointOptionMode = 0;
            // INVISIBLE keeps the panel's layout space, unlike the GONE used by the tool-mode
            // switches.
            point_options_buttons.setVisibility(View.INVISIBLE);
            points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);



            if (selectedPoint != null && activeSection != null)
            {
                // The undo state is recorded before deletePoint, so the state it saves still
                // contains the point.
                recordUndoState();
                activeSection.deletePoint(selectedPoint);
                selectedPoint=null;
            }


            // In waypoint mode (tools_mode 3) the icon picker stays open because that mode uses
            // it. In the other modes it slides away once the action is done.
            if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
                if (waypoint_selection != null) {
                    Animate.viewSlideAwayLeftCallback(waypoint_selection);
                }
            }



        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Closes point editing. It has no isCalculating check, so closing works while a route is
     * calculating. Both the point's own flag and its section's selection are cleared.
     */
    private void button3Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
            if (waypoint_selection != null) {
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
            }
        }



        pointOptionMode =0 ;
        point_options_buttons.setVisibility(View.INVISIBLE);
        points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
        points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
        points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);

        if(selectedPoint!=null){
            selectedPoint.setNotSelected();
        }

        if(activeSection!=null){
            activeSection.resetSelectedPoint();
        }


        selectedPoint = null;




    }

    private void button1WaypointTap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(!isCalculating) {

            // Toggles waypoint move. Whichever branch runs, the other three waypoint buttons end
            // up unselected.
            if (waypointOptionMode == 1) {
                waypointOptionMode = 0;
                waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);


            } else {

                if (instructions_container != null) {
                    instructionText.setText("Long press anywhere on the map to move the waypoint");
                    Animate.viewPulse2(instructions_container);
                }

                waypointOptionMode = 1;
                waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);






            }

            waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);




        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    private void button2WaypointTap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(!isCalculating) {

            waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);

            waypointOptionMode =0 ;

            if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
                if (waypoint_selection != null) {
                    Animate.viewSlideAwayLeftCallback(waypoint_selection);
                }
            }


            waypoint_options_buttons.setVisibility(View.GONE);

            // Rename must run while selectedWaypointTrip still holds the trip, because the
            // reference is nulled further down.
            getWaypointsManager().renameWaypoint(selectedWaypointTrip);


            waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);


            waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);



            if(selectedWaypointTrip !=null){
                getWaypointsManager().setNotSelected(selectedWaypointTrip);
                selectedWaypointTrip =null;
            }


        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    private void button3WaypointTap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        if(!isCalculating) {

            waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);

            waypointOptionMode =0 ;

            waypoint_options_buttons.setVisibility(View.INVISIBLE);





            waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);


            waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);



            if(selectedWaypointTrip !=null){
                // Here the trip goes to clearPoint rather than setNotSelected before the reference
                // is dropped.
                getWaypointsManager().clearPoint(selectedWaypointTrip);
                selectedWaypointTrip =null;
            }


            if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
                if (waypoint_selection != null) {
                    Animate.viewSlideAwayLeftCallback(waypoint_selection);
                }
            }



        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Closes waypoint editing. Like button3Tap, it has no isCalculating check.
     */
    private void button4WaypointTap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);

        if(tools_mode!=3 && waypoint_selection.getVisibility()== View.VISIBLE) {
            if (waypoint_selection != null) {
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
            }
        }

        waypointOptionMode =0 ;

        waypoint_options_buttons.setVisibility(View.GONE);

        waypoint_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
        waypoint_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
        waypoint_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
        waypoint_tools_buttons_4.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);


        if(selectedWaypointTrip !=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip =null;
        }


    }

    /**
     * Asking about a part other than selectedPart resets the track tool to 0 and unhighlights the
     * three track buttons, so a split armed on one part never carries over to another part. In
     * quick mode the hint is shown and the current mode is returned unchanged.
     */
    public int getTrackEditMode(RoutedPart part){
        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return track_edit_mode;
        }

        if(selectedPart!=part){
            tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            track_edit_mode =0;
        }

        return track_edit_mode;
    }

    private void TrackButton1Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        if(!isCalculating) {

            track_edit_mode = 1;

            if (instructionText != null) {
                instructionText.setText("Tap anywhere on the active track to split it");
                Animate.viewPulse2(instructions_container);
            }


        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    private void TrackButton2Tap(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }
        if(!isCalculating) {

            track_edit_mode = 2;
            // Recorded before setModeAndCalculate, so the saved state holds the part's previous
            // mode.
            recordUndoState();


            // Toggles the part between mode 1 (calculated) and mode 2 (straight lines). For any
            // other mode the part is left as it is, but undo has still been recorded and
            // track_edit_mode is still 2.
            if(selectedPart.getMode()==1) {

                // Switching to straight lines hides the profile picker, its settings button and
                // the profile button. Switching back to calculated restores them.
                if(profile_selection_container.getVisibility()== View.VISIBLE){
                    profile_selection_container.setVisibility(View.INVISIBLE);

                    if (profile_settings_button != null) {
                        profile_settings_button.setVisibility(View.GONE);
                    }
                }


                right_panel_button_profile.setVisibility(View.INVISIBLE);

                if(profile_selection_container.getVisibility()== View.VISIBLE){
                    profile_selection_container.setVisibility(View.INVISIBLE);

                    if (profile_settings_button != null) {
                        profile_settings_button.setVisibility(View.GONE);
                    }
                }

                selectedPart.setModeAndCalculate(2);
                if (instructionText != null) {
                    instructionText.setText("Section part changed to straight lines");
                    Animate.viewPulse2(instructions_container);
                }

                // The toggle icon always shows the part's new mode.
                tracks_panel_position2_button_icon.setImageResource(R.drawable.icon_button_line);

            }else if(selectedPart.getMode()==2){

                // Back to calculated: the profile button slides in only if it is not already
                // visible, so the animation does not replay. It is then drawn selected and the
                // section profile is applied to the part.
                selectedPart.setModeAndCalculate(1);
                if(right_panel_button_profile.getVisibility()!= View.VISIBLE){
                    Animate.viewSlideInRightCallback(right_panel_button_profile);
                }
                right_panel_button_profile.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
                setSectionProfile(selectedPart);
                if (instructionText != null) {
                    instructionText.setText("Section part changed to calculated");
                    Animate.viewPulse2(instructions_container);
                }
                tracks_panel_position2_button_icon.setImageResource(R.drawable.icon_button_route);
            }




        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }

    }

    private void TrackButton3Tap(){
        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        // Resets the track tool, closes the track options and deselects the part through
        // setActiveRoutedPart(null). The profile button is shown again because track editing may
        // have hidden it.
        track_edit_mode = 0;

        tracks_options_buttons.setVisibility(View.GONE);

        if(right_panel_button_profile.getVisibility()!= View.VISIBLE){
            Animate.viewSlideInRightCallback(right_panel_button_profile);
        }

        tracks_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
        tracks_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
        tracks_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);




        setActiveRoutedPart(null);




    }

    //----------------------------------------------------------------------------------------------------------------------
    // TOOLS
    //----------------------------------------------------------------------------------------------------------------------


    private void tools_routing_mode(){
        // Switches to routing mode (tools_mode 1). Like the other tools_* methods, it clears every
        // selection (waypoint, point, section point, routed part) and its armed option mode, so
        // nothing from the old mode stays active.
        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        // Clear tool-mode selections
        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode=0;

        }

        if(selectedPoint!=null){
            selectedPoint.setNotSelected();
            pointOptionMode =0;
            point_options_buttons.setVisibility(View.GONE);
            selectedPoint=null;
        }

        // This hides the icon picker in every mode, not only outside mode 3, because routing mode
        // does not use it.
        if(waypoint_selection.getVisibility()== View.VISIBLE){
            if (waypoint_selection!=null){
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
            }
        }

        if(activeSection!=null) {
            activeSection.resetSelectedPoint();
        }

        if(selectedPart!=null) {
            selectedPart.setPartNotSelected();
            selectedPart = null;

            track_edit_mode = 0;

            tracks_options_buttons.setVisibility(View.GONE);

        }

        tools_mode =1;

        if (instructionText != null) {
            instructionText.setText("Routing Mode Enabled: Calculating route between points");
            Animate.viewPulse2(instructions_container);
        }
    }

    /**
     * Switches to line mode (tools_mode 2) and clears all selections the same way as routing mode.
     */
    private void tools_line_mode(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(waypoint_selection.getVisibility()== View.VISIBLE){
            if (waypoint_selection!=null){
                Animate.viewSlideAwayLeftCallback(waypoint_selection);
            }
        }

        tools_mode=2;

        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode=0;

        }

        if(selectedPoint!=null){
            selectedPoint.setNotSelected();
            pointOptionMode =0;
            point_options_buttons.setVisibility(View.GONE);
            selectedPoint=null;
        }

        if(activeSection!=null) {
            activeSection.resetSelectedPoint();
        }
        if(selectedPart!=null) {
            selectedPart.setPartNotSelected();
            selectedPart = null;

            track_edit_mode = 0;

            tracks_options_buttons.setVisibility(View.GONE);

        }

        selectedPoint=null;

        if (instructionText != null) {
            instructionText.setText("Line Mode Enabled: Straight lines between points");
            Animate.viewPulse2(instructions_container);
        }
    }

    private void tools_waypoint_mode(){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }


        // Switches to waypoint mode. The icon picker slides in at the end because this mode asks
        // for an icon to be chosen first.
        tools_mode=3;

        if(selectedWaypointTrip!=null){
            getWaypointsManager().setNotSelected(selectedWaypointTrip);
            selectedWaypointTrip = null;
            waypoint_options_buttons.setVisibility(View.GONE);
            waypointOptionMode=0;

        }
        if(selectedPoint!=null){
            selectedPoint.setNotSelected();
            pointOptionMode =0;
            point_options_buttons.setVisibility(View.GONE);
            selectedPoint=null;
        }

        if(activeSection!=null) {
            activeSection.resetSelectedPoint();
        }
        if(selectedPart!=null){
            selectedPart.setPartNotSelected();
            selectedPart=null;

            track_edit_mode = 0;

            tracks_options_buttons.setVisibility(View.GONE);

        }



        instructionText.setText("Waypoint Mode: Select a waypoint icon first");

        Animate.viewPulse2(instructions_container);





        if(waypoint_selection!=null){
            Animate.viewSlideInLeftCallback(waypoint_selection);
        }

    }

    public void setActiveEditWaypoint(WaypointTrip waypointTrip){

        if (quickMode){
            instructionText.setText("To edit you need to start full planner!");
            Animate.viewPulse2(instructions_container);
            return;
        }

        if(!isCalculating) {


            instructionText.setText("Edit Waypoint - change the icon, move it or edit text!");

            // A selected route point and a selected waypoint exclude each other. The point, its
            // section's selection and its option buttons are all cleared before the waypoint is
            // handled.
            if(selectedPoint !=null){
                selectedPoint.setNotSelected();
                selectedPoint.getSection().resetSelectedPoint();
                point_options_buttons.setVisibility(View.GONE);
                pointOptionMode =0;
                selectedPoint=null;
            }



            // Tapping the waypoint that is already selected toggles it off. Tapping any other
            // waypoint replaces the selection.
            if (selectedWaypointTrip != null && waypointTrip==selectedWaypointTrip) {
            getWaypointsManager().setNotSelected(selectedWaypointTrip);

                waypoint_options_buttons.setVisibility(View.GONE);



                waypointOptionMode=0;


                selectedWaypointTrip = null;



                // Outside waypoint mode the icon picker follows the waypoint selection: it is
                // hidden on deselect and shown on select.
                if(tools_mode!=3 && waypoint_selection!=null){
                    Animate.viewSlideAwayLeftCallback(waypoint_selection);
                }


            }else {
                // The previous waypoint is deselected first, so only one waypoint is ever shown as
                // selected.
                if (selectedWaypointTrip != null) {
                getWaypointsManager().setNotSelected(selectedWaypointTrip);
            }
                selectedWaypointTrip = waypointTrip;



                // Selecting a waypoint deselects any routed part, so the track tools cannot act
                // while a waypoint is being edited.
                if(selectedPart!=null){
                    setActiveRoutedPart(null);
                }

                if(selectedPoint!=null){
                    selectedPoint.getSection().resetSelectedPoint();
                }




                waypoint_options_buttons.setVisibility(View.VISIBLE);

                waypointOptionMode=0;
                // The point buttons are drawn unselected so no point tool appears armed while a
                // waypoint is being edited.
                points_tools_button_1.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);

                points_tools_buttons_3.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);

                points_tools_buttons_2.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);


                getWaypointsManager().setSelected(waypointTrip);


                if(tools_mode!=3 && waypoint_selection!=null){

                    Animate.viewSlideInLeftCallback(waypoint_selection);

                }

            }

        }else{

            Toast.makeText(mapInstance.getContext(),"Calculating, please wait...",Toast.LENGTH_SHORT).show();

        }


    }


}
