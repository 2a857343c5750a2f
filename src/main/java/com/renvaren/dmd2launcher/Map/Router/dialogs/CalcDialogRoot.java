/*
 * Shows a route-options dialog over a host ViewGroup and turns the user's choices into a route
 * calculation, a trip-planner start or a plain dismissal. show inflates the layout on first use,
 * paints the profile, off-road difficulty and avoid switches from the map preferences, and wires
 * listeners that write each choice back to those preferences. closeBox detaches the view and drops
 * it, so the next show builds and wires everything again. The calcprofile field and the
 * preferences together hold the current settings, and button_1 reads both when it starts the
 * calculation. doControllerAction maps remote-controller keys onto a focus index from 1 to 10 that
 * moves between the dialog's controls and clicks the focused one.
 */
package com.renvaren.dmd2launcher.Map.Router.dialogs;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.Router.RouteCalculator;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Holds the dialog's views once show has looked them up; none of the view fields are set before
 * the first show, which is why doControllerAction checks them for null before using them.
 */
public class CalcDialogRoot {


    /**
     * Supplies the layout inflater, preferences, main-thread handler, route calculator, trip
     * planner, map controls and current location that the listeners below use.
     */
    private final MapInstance mapInstance;
    /**
     * Parent the dialog is added to and removed from; inflate also receives it, but with
     * attachToRoot false it only supplies layout parameters.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Root of the inflated layout. It is non-null exactly while the dialog is attached, so
     * isVisible reports it and show uses it to decide whether to inflate.
     */
    private View inflatedView;
    private GeoPoint destination;
    /**
     * Profile and difficulty buttons take the filled gradient background when chosen and the thin
     * contour otherwise; road_profile_options and offroad_profile_options are shown one at a time,
     * matching the chosen profile.
     */
    private ConstraintLayout dialogBox, road_fast_button, road_short_button,off_road_button, offroad_easy_button, offroad_medium_button, offroad_hard_button,
            avoid_tolls_button, avoid_motorways_button, button_1, button_2, button_3, road_profile_options, offroad_profile_options;
    /**
     * Switches whose checked state mirrors the avoid-tolls and avoid-motorways preferences; the
     * controller toggles them through these fields.
     */
    private SwitchMaterial avoid_tolls_switch, avoid_motorways_button_switch;
    /**
     * Profile handed to the route calculator by button_1. show, the profile listeners and
     * setBaseProfile keep it in step with the saved profile mode: 0 is road_fast, 1 is road_fun, 2
     * is off_road.
     */
    private RouteCalculator.CalcProfile calcprofile = RouteCalculator.CalcProfile.road_fast;

    /**
     * Controller focus index: 1 button_1, 2 button_2, 3 avoid tolls, 4 avoid motorways, 5 to 7 the
     * road fast, road short and off-road profile buttons, 8 to 10 the easy, medium and hard
     * off-road levels; button_3 has no index. It starts at 1 and closeBox resets it to 1.
     */
    private int controllerSelection = 1;


    /**
     * Only stores the collaborators; no view work happens until show.
     */
    public CalcDialogRoot(MapInstance mapInstance, ViewGroup toAttachBoxes) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
    }


    /**
     * Builds the dialog on first use and attaches it, faded in, to toAttachBoxes. The destination
     * of the latest call is used by the button_1 and button_3 listeners.
     */
    public void show(GeoPoint destination){
        this.destination = destination;

        //Check if inflated view exists
        if (inflatedView==null){
            //doesn't exist. inflate
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_router_root, toAttachBoxes,false);
            // dialogBox is the part that is hidden and then faded in each time the dialog is
            // shown.
            dialogBox = inflatedView.findViewById(R.id.dialog_box);

            ///Set calc profile options
            road_fast_button = inflatedView.findViewById(R.id.road_fast_button);
            road_short_button = inflatedView.findViewById(R.id.road_short_button);
            off_road_button = inflatedView.findViewById(R.id.off_road_button);
            road_profile_options = inflatedView.findViewById(R.id.road_profile_options);
            offroad_profile_options = inflatedView.findViewById(R.id.offroad_profile_options);

            //Offroad selection
            offroad_easy_button = inflatedView.findViewById(R.id.offroad_easy_button);
            offroad_medium_button = inflatedView.findViewById(R.id.offroad_medium_button);
            offroad_hard_button = inflatedView.findViewById(R.id.offroad_hard_button);

            //Avoid possibilities selectors
            avoid_tolls_button = inflatedView.findViewById(R.id.avoid_tolls_button);
            avoid_motorways_button = inflatedView.findViewById(R.id.avoid_motorways_button);
            avoid_tolls_switch = inflatedView.findViewById(R.id.avoid_tolls_switch);
            avoid_motorways_button_switch = inflatedView.findViewById(R.id.avoid_motorways_button_switch);


            // Paints the saved profile mode and sets calcprofile to match: mode 0 fills road_fast,
            // 1 fills road_short and selects road_fun, 2 fills off_road and swaps to the off-road
            // panel. Any other value leaves the layout's own backgrounds and keeps the earlier
            // calcprofile.
            if (mapInstance.getPreferencesManagerMap().getProfileMode() == 0){
                //Set profiles
                road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                calcprofile = RouteCalculator.CalcProfile.road_fast;
                road_profile_options.setVisibility(View.VISIBLE);
                offroad_profile_options.setVisibility(View.INVISIBLE);
            } else if (mapInstance.getPreferencesManagerMap().getProfileMode() == 1){
                //Set profiles
                road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                calcprofile = RouteCalculator.CalcProfile.road_fun;
                road_profile_options.setVisibility(View.VISIBLE);
                offroad_profile_options.setVisibility(View.INVISIBLE);
            }else if (mapInstance.getPreferencesManagerMap().getProfileMode() == 2){
                //Set profiles
                road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                calcprofile = RouteCalculator.CalcProfile.off_road;
                road_profile_options.setVisibility(View.INVISIBLE);
                offroad_profile_options.setVisibility(View.VISIBLE);
            }




            // Each profile listener repaints the three buttons at once. The panel swap, the
            // calcprofile change and the saved mode are posted to the main thread handler from the
            // callback given to Animate.buttonPressCallback, so they take effect only after that
            // callback runs.
            road_fast_button.setOnClickListener(v -> {
                    road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                    road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

                    Animate.buttonPressCallback(() ->{
                        mapInstance.getMainThreadHandler().post(() -> {
                            road_profile_options.setVisibility(View.VISIBLE);
                            offroad_profile_options.setVisibility(View.INVISIBLE);
                            calcprofile = RouteCalculator.CalcProfile.road_fast;
                            mapInstance.getPreferencesManagerMap().setProfileMode(0);
                        });
                    },road_fast_button);
            });

            // Selects the road_fun profile and saves mode 1; it shares the road panel with the
            // fast profile.
            road_short_button.setOnClickListener(v -> {
                road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

                Animate.buttonPressCallback(() ->{
                    mapInstance.getMainThreadHandler().post(() -> {
                        road_profile_options.setVisibility(View.VISIBLE);
                        offroad_profile_options.setVisibility(View.INVISIBLE);
                        calcprofile = RouteCalculator.CalcProfile.road_fun;
                        mapInstance.getPreferencesManagerMap().setProfileMode(1);
                    });
                },road_short_button);
            });

            // Selecting off-road hides the road panel, shows the difficulty buttons and saves mode
            // 2.
            off_road_button.setOnClickListener(v -> {
                road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);

                Animate.buttonPressCallback(() ->{

                    mapInstance.getMainThreadHandler().post(() -> {
                        road_profile_options.setVisibility(View.INVISIBLE);
                        offroad_profile_options.setVisibility(View.VISIBLE);
                        calcprofile = RouteCalculator.CalcProfile.off_road;
                        mapInstance.getPreferencesManagerMap().setProfileMode(2);
                    });

                },off_road_button);
            });



            //Set off road difficulty config
            if (mapInstance.getPreferencesManagerMap().getOffRoadDifficulty() == 0){
                offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            } else if (mapInstance.getPreferencesManagerMap().getOffRoadDifficulty() == 1){
                offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            }else if (mapInstance.getPreferencesManagerMap().getOffRoadDifficulty() == 2){
                offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            }




            // Difficulty listeners repaint the three buttons immediately and save level 0, 1 or 2
            // in the callback. They leave calcprofile alone because the difficulty reaches the
            // calculator as its own argument. As with the profile, a saved level outside 0 to 2
            // leaves the layout's backgrounds in place when the dialog is built.
            offroad_easy_button.setOnClickListener(v -> {
                offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

                Animate.buttonPressCallback(() ->{
                    mapInstance.getPreferencesManagerMap().setOffRoadDifficulty(0);
                },offroad_easy_button);
            });

            offroad_medium_button.setOnClickListener(v -> {
                offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

                Animate.buttonPressCallback(() -> {
                    mapInstance.getPreferencesManagerMap().setOffRoadDifficulty(1);
                },offroad_medium_button);

            });

            offroad_hard_button.setOnClickListener(v -> {
                offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);

                Animate.buttonPressCallback(() ->{
                    mapInstance.getPreferencesManagerMap().setOffRoadDifficulty(2);
                },offroad_hard_button);
            });



            //Avoids
            SwitchMaterial avoid_tolls_button_switch = inflatedView.findViewById(R.id.avoid_tolls_switch);
            // These locals look up the same ids as the fields set above, so they are the same
            // switch views the controller toggles. Inside show the local
            // avoid_motorways_button_switch hides the field of that name.
            SwitchMaterial avoid_motorways_button_switch = inflatedView.findViewById(R.id.avoid_motorways_button_switch);

            // Checked state is loaded before the listeners are attached, so loading the saved
            // values does not write them back.
            avoid_tolls_button_switch.setChecked(mapInstance.getPreferencesManagerMap().getAvoidTolls());
            avoid_motorways_button_switch.setChecked(mapInstance.getPreferencesManagerMap().getAvoidMotorways());

            // A touch and a controller setChecked both reach these listeners, which save the new
            // value straight away.
            avoid_tolls_button_switch.setOnCheckedChangeListener((button, isChecked)-> mapInstance.getPreferencesManagerMap().setAvoidTolls(isChecked));
            avoid_motorways_button_switch.setOnCheckedChangeListener((button, isChecked)-> mapInstance.getPreferencesManagerMap().setAvoidMotorways(isChecked));


            //Buttons
            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);
            button_3 = inflatedView.findViewById(R.id.button_3);

            // The action buttons highlight themselves with drawables chosen by the is_landscape
            // resource: left, right and center in landscape, top, bottom and center in portrait.
            button_1.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                }else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                }
                Animate.buttonPressCallback(() ->{
                    mapInstance.getMainThreadHandler().post(() -> {
                        // The dialog is closed first. The calculation then starts with calcprofile
                        // and with the avoid and difficulty values read from the preferences at
                        // this moment, so every change made in the dialog is included.
                        closeBox();
                        mapInstance.getRouteCalculator().InitiateCalculationFromDialog(calcprofile,mapInstance.getPreferencesManagerMap().getAvoidTolls(), mapInstance.getPreferencesManagerMap().getAvoidMotorways(),mapInstance.getPreferencesManagerMap().getOffRoadDifficulty(), this.destination,true);
                    });
                },button_1);

            });

            // button_2 only dismisses the dialog; both controller button_2 keys also lead here.
            button_2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                }else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                }
                Animate.buttonPressCallback(() ->{
                    mapInstance.getMainThreadHandler().post(this::closeBox);
                },button_2);
            });




            //Trip planner button: current location to destination
            button_3.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                }else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                }
                Animate.buttonPressCallback(() ->{
                    mapInstance.getMainThreadHandler().post(() -> {
                        closeBox();



                        // Builds a two-point list, current location then destination, for the trip
                        // planner. It needs mapInstance.location to be set when the button fires,
                        // since its coordinates are read directly.
                        List<GeoPoint> test = new ArrayList<>();
                        test.add(new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude()));
                        test.add(this.destination);

                        mapInstance.getTripPlannerManager().start(test);
                    });
                },button_3);
            });


        }else {
            //Inflated view exists, remove view
            toAttachBoxes.removeView(inflatedView);
        }
        // When the view already existed it was removed just above, because adding a view that
        // still has a parent throws. Listeners are not set again in that case; button_1 and
        // button_3 read the destination field, so they take the new destination. The box is hidden before it is
        // attached so it only appears through the fade below.
        dialogBox.setVisibility(View.INVISIBLE);


        toAttachBoxes.addView(inflatedView);

        // Posting to the view defers the fade to a later message on the UI thread, after addView
        // has returned.
        inflatedView.post(() -> {
            // A 150 ms fade-in played once; the box is made visible in the same runnable, so it
            // appears together with the animation.
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });

    }


    /**
     * Resets controller focus to button_1 and, if attached, removes the dialog and drops the
     * inflated view. isVisible then turns false and the next show inflates and wires a fresh copy.
     * A second call only resets the index, because of the null check.
     */
    public void closeBox(){
        controllerSelection = 1;
        if (inflatedView!=null){
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
    }

    /**
     * True from show until closeBox, including while the fade-in is still running.
     */
    public boolean isVisible(){
        return inflatedView !=null;
    }

    /**
     * Handles one remote-controller key against controllerSelection. button_1 activates the
     * focused control, button_2 and its long press dismiss, and the arrows move focus between
     * rows: the action buttons (1, 2), the option row for the visible panel (3 and 4 for road
     * profiles, 8 to 10 for off-road) and the profile row (5 to 7). Moves only repaint backgrounds
     * and change the index; nothing is saved until a control is activated.
     */
    public void doControllerAction(RemoteControllerKeys.controllerKeyTypes key) {
        switch (key) {
            // Each index runs the same code a touch would, except that index 1 also leaves panning
            // mode; an index with no branch does nothing.
            case button_1:
                if (controllerSelection==1){
                    if (button_1 !=null){
                        button_1.callOnClick();
                        mapInstance.getMapControls().exitPanningMode();
                    }
                }else if (controllerSelection==2){
                    if (button_2 !=null){
                        button_2.callOnClick();
                    }
                }else if (controllerSelection==3){
                    if (avoid_tolls_switch!=null){
                        // Toggling the switch fires its checked-change listener, so the preference
                        // is saved as it would be for a touch.
                        avoid_tolls_switch.setChecked(!avoid_tolls_switch.isChecked());
                    }
                }else if (controllerSelection==4){
                    if (avoid_motorways_button_switch!=null){
                        avoid_motorways_button_switch.setChecked(!avoid_motorways_button_switch.isChecked());
                    }
                }else if (controllerSelection==5){
                    if (road_fast_button !=null){
                        // callOnClick runs the profile or difficulty listener, whose repaint
                        // replaces the focus highlight with the filled background on the focused
                        // item and saves its value.
                        road_fast_button.callOnClick();
                    }
                }else if (controllerSelection==6){
                    if (road_short_button !=null){
                        road_short_button.callOnClick();
                    }
                }else if (controllerSelection==7){
                    if (off_road_button !=null){
                        off_road_button.callOnClick();
                    }
                }else if (controllerSelection==8){
                    if (offroad_easy_button !=null){
                        offroad_easy_button.callOnClick();
                    }
                }else if (controllerSelection==9){
                    if (offroad_medium_button !=null){
                        offroad_medium_button.callOnClick();
                    }
                }else if (controllerSelection==10){
                    if (offroad_hard_button !=null){
                        offroad_hard_button.callOnClick();
                    }
                }
                break;

            // Both short and long presses of button_2 dismiss through button_2's listener,
            // whatever control has focus.
            case button_2:
            case button_2_long:
                if (button_2 !=null){
                    button_2.callOnClick();
                }

                break;


            // Right moves along a row: 1 to 2, 3 to 4, 5 to 6 to 7 and 8 to 9 to 10; at a row's
            // end nothing changes. button_1 being non-null stands for the views having been looked
            // up.
            case right:
                if (controllerSelection==1){
                    if (button_1 !=null){
                        controllerSelection =2;
                        button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                    }
                }else if (controllerSelection==3){
                    if (button_1 !=null){
                        controllerSelection =4;
                        avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        avoid_motorways_button.setBackgroundResource(R.drawable.global_box_fill_accent);
                    }

                }else if (controllerSelection==5) {
                    if (button_1 != null) {
                        controllerSelection = 6;
                        // setBaseProfile first repaints the profile and difficulty buttons from
                        // the saved settings, clearing the previous focus highlight, and only then
                        // is the newly focused button marked. Example: at 5 with mode 1 saved,
                        // right gives road fast the contour look and road short the filled look,
                        // then road short the selected look, and the index becomes 6.
                        setBaseProfile();
                        road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }else if (controllerSelection==6){
                    if (button_1 !=null){
                        controllerSelection =7;
                        setBaseProfile();
                        off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }else if (controllerSelection==8){
                    if (button_1 !=null){
                        controllerSelection =9;
                        setBaseProfile();
                        offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }else if (controllerSelection==9){
                    if (button_1 !=null){
                        controllerSelection =10;
                        setBaseProfile();
                        offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }
                break;

            // Left mirrors right: 2 to 1, 4 to 3, 7 to 6 to 5 and 10 to 9 to 8, with no change at
            // a row's start.
            case left:
                if (controllerSelection==2){
                    if (button_1 !=null){
                        controllerSelection =1;
                        button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    }
                }else if (controllerSelection==4){
                    if (button_1 !=null){
                        controllerSelection =3;
                        avoid_tolls_button.setBackgroundResource(R.drawable.global_box_fill_accent);
                        avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    }
                }else if (controllerSelection==6){
                    if (button_1 !=null){
                        controllerSelection =5;
                        setBaseProfile();
                        road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }else if (controllerSelection==7){
                    if (button_1 !=null){
                        controllerSelection =6;
                        setBaseProfile();
                        road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }else if (controllerSelection==9){
                    if (button_1 !=null){
                        controllerSelection =8;
                        setBaseProfile();
                        offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }else if (controllerSelection==10){
                    if (button_1 !=null){
                        controllerSelection =9;
                        setBaseProfile();
                        offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }

                break;
            // Up climbs from the action buttons to the option row for the saved profile mode, then
            // to the profile row. In portrait button_2 sits below button_1, so up from 2 first
            // returns to 1; in landscape both lead straight to the option row. Example: portrait,
            // mode 2, selection 2: one up gives 1, a second gives 8 with easy highlighted, a third
            // gives 5.
            case up:
                if (controllerSelection==1 || controllerSelection==2){
                    if (button_1 !=null){
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                            // Modes 0 and 1 show the road panel, so focus lands on avoid tolls
                            // (3); mode 2 shows the off-road panel, so it lands on easy (8). Any
                            // other mode leaves focus where it was.
                            if (mapInstance.getPreferencesManagerMap().getProfileMode() == 0 || mapInstance.getPreferencesManagerMap().getProfileMode() == 1){
                                controllerSelection = 3;
                                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                avoid_tolls_button.setBackgroundResource(R.drawable.global_box_fill_accent);
                            }else if (mapInstance.getPreferencesManagerMap().getProfileMode() == 2){
                                controllerSelection = 8;
                                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                setBaseProfile();
                                offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                            }

                        }else {

                            if (controllerSelection==2){
                                controllerSelection = 1;
                                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            }else if (controllerSelection==1){
                                if (mapInstance.getPreferencesManagerMap().getProfileMode() == 0 || mapInstance.getPreferencesManagerMap().getProfileMode() == 1){
                                    controllerSelection = 3;
                                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                                    avoid_tolls_button.setBackgroundResource(R.drawable.global_box_fill_accent);
                                }else if (mapInstance.getPreferencesManagerMap().getProfileMode() == 2){
                                    controllerSelection = 8;
                                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                                    setBaseProfile();
                                    offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                                }
                            }
                        }
                    }
                }else if (controllerSelection==3 || controllerSelection==4){
                    // From either avoid row both rows return to the contour look and road fast
                    // takes the focus highlight, whichever profile is saved.
                    if (button_1 !=null){
                        controllerSelection =5;
                        avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }

                } else if (controllerSelection==8||controllerSelection==9||controllerSelection==10){
                    if (button_1 !=null){
                        controllerSelection =5;
                        setBaseProfile();
                        road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }


                break;
            // Down reverses up: the profile row goes to the option row for the saved mode, both
            // option rows go to button_1, and in the remaining cases 1 goes to 2 while 2 has
            // nothing below it.
            case down:
                if (controllerSelection==4||controllerSelection==3){
                    if (button_1 !=null){
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                            controllerSelection = 1;
                            avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                            avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                            button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        }else {
                            controllerSelection = 1;
                            avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                            avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                            button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        }
                    }
                }else if (controllerSelection==8||controllerSelection==9||controllerSelection==10){
                    if (button_1 !=null){
                        controllerSelection =1;
                        // The drawable is picked by orientation, as in the button listeners;
                        // setBaseProfile then clears the difficulty highlight.
                        button_1.setBackgroundResource(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape) ? R.drawable.dialog_button_selected_left : R.drawable.dialog_button_selected_top);
                        setBaseProfile();
                    }
                }else if (controllerSelection==5||controllerSelection==6||controllerSelection==7){
                    if (button_1 !=null){
                        // The option row entered depends on the saved mode, not on which profile
                        // button has focus, because the visible panel follows the saved mode.
                        if (mapInstance.getPreferencesManagerMap().getProfileMode() == 0 || mapInstance.getPreferencesManagerMap().getProfileMode() == 1){
                            controllerSelection = 3;
                            setBaseProfile();
                            avoid_tolls_button.setBackgroundResource(R.drawable.global_box_fill_accent);
                        }else if (mapInstance.getPreferencesManagerMap().getProfileMode() == 2){
                            controllerSelection = 8;
                            setBaseProfile();
                            offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                        }

                    }
                }else{

                    if (controllerSelection==1){
                        controllerSelection = 2;
                        avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                        button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    }
                }


                break;
        }
    }




    /**
     * Repaints the profile and difficulty buttons from the saved preferences and resets
     * calcprofile and panel visibility to match, which removes any controller highlight on those
     * buttons. Chosen items get the filled gradient, the rest the thin contour; a saved value
     * outside 0 to 2 leaves those buttons as they were. It uses the view fields, so show must have
     * run first.
     */
    private void setBaseProfile(){
        if (mapInstance.getPreferencesManagerMap().getProfileMode() == 0){
            //Set profiles
            road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            calcprofile = RouteCalculator.CalcProfile.road_fast;
            road_profile_options.setVisibility(View.VISIBLE);
            offroad_profile_options.setVisibility(View.INVISIBLE);
        } else if (mapInstance.getPreferencesManagerMap().getProfileMode() == 1){
            //Set profiles
            road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            calcprofile = RouteCalculator.CalcProfile.road_fun;
            road_profile_options.setVisibility(View.VISIBLE);
            offroad_profile_options.setVisibility(View.INVISIBLE);
        }else if (mapInstance.getPreferencesManagerMap().getProfileMode() == 2){
            //Set profiles
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            calcprofile = RouteCalculator.CalcProfile.off_road;
            road_profile_options.setVisibility(View.INVISIBLE);
            offroad_profile_options.setVisibility(View.VISIBLE);
        }



        //Set off road difficulty config
        if (mapInstance.getPreferencesManagerMap().getOffRoadDifficulty() == 0){
            offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
        } else if (mapInstance.getPreferencesManagerMap().getOffRoadDifficulty() == 1){
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
        }else if (mapInstance.getPreferencesManagerMap().getOffRoadDifficulty() == 2){
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
        }


    }
}
