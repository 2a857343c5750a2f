/*
 * Shows a route-options dialog for a destination, where the user picks a road-fast, road-fun or
 * off-road profile, an off-road difficulty and toll or motorway avoidance, then starts or cancels
 * a route calculation. show() inflates the layout when no view is held, paints each choice from
 * the map preferences and wires listeners that write every choice straight back to those
 * preferences. button_1 closes the dialog and hands the current profile, the stored avoidance and
 * difficulty values and the destination to the RouteCalculator; button_2 only closes it.
 * doControllerAction drives the same controls from a controller by moving a numbered focus and
 * repainting highlights, and setBaseProfile restores the non-focused look. The dialog counts as
 * open while inflatedView is non-null, which closeBox clears.
 */
package com.renvaren.dmd2_map.Router.dialogs;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.Router.RouteCalculator;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.ControllerManager;

import org.oscim.core.GeoPoint;

/**
 * One instance can be opened and closed many times; its view fields are null until the first
 * show() and are filled again on every fresh inflation.
 */
public class CalcDialogRoot {

    /**
     * Parent the dialog root is added to and removed from; it is also passed to the inflater so
     * layout params match it without attaching there.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Supplies the inflater, context, preference store, route calculator and map controls used by
     * every method here.
     */
    private final MapInstance mapInstance;
    /**
     * The two bottom dialog buttons; button_1 starts the calculation and button_2 cancels, and
     * their drawables depend on whether the layout is landscape.
     */
    private ConstraintLayout button_1;
    private ConstraintLayout button_2;
    private ConstraintLayout dialogBox;
    /**
     * Panels swapped by profile: road_profile_options holds the avoid toggles,
     * offroad_profile_options the difficulty buttons, and exactly one is visible after any profile
     * is painted.
     */
    private ConstraintLayout road_profile_options;
    private ConstraintLayout offroad_profile_options;
    /**
     * Root of the inflated layout; non-null only between show() and closeBox(), which is what
     * isVisible() reports.
     */
    private View inflatedView = null;
    /**
     * Destination from the latest show() call, read when button_1 starts the calculation;
     * closeBox() does not clear it.
     */
    private GeoPoint destination;
    /**
     * Profile passed to the calculator; overwritten from the stored profile mode whenever the
     * buttons are painted and by each profile button, so a stored mode outside 0 to 2 leaves it at
     * its previous value, initially road_fast.
     */
    private RouteCalculator.CalcProfile calcprofile = RouteCalculator.CalcProfile.road_fast;
    private ConstraintLayout road_fast_button;
    private ConstraintLayout road_short_button;
    private ConstraintLayout off_road_button;
    private ConstraintLayout offroad_easy_button;
    private ConstraintLayout offroad_medium_button;
    private ConstraintLayout offroad_hard_button;

    /**
     * Switch fields used only by the controller enter action; the listeners that save the values
     * are attached through separate lookups of the same ids in show().
     */
    private SwitchMaterial avoid_tolls_switch;
    private SwitchMaterial avoid_motorways_button_switch;

    /**
     * Rows painted with the accent fill when the controller focus is on selection 3 or 4.
     */
    private ConstraintLayout avoid_tolls_button;
    private ConstraintLayout avoid_motorways_button;


    // Controller focus: 1/2 dialog buttons, 3/4 avoid toggles, 5-7 profiles, 8-10 off-road difficulty
    private int controllerSelection=1;

    /**
     * Only stores references; no view exists until show() is called.
     */
    public CalcDialogRoot(MapInstance mapInstance, ViewGroup toAttachBoxes){
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
    }

    /**
     * Opens the dialog for the given destination. With no inflated view (first call, or any call
     * after closeBox) it inflates and wires everything; otherwise it reuses the held view and only
     * re-attaches it.
     */
    public void show(GeoPoint destination){
        this.destination=destination;

        // closeBox() nulls inflatedView, so each open after a close rebuilds the layout and
        // re-reads every preference.
        if(inflatedView==null){
            // attachToRoot is false because addView further down does the attaching for both
            // branches.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_router_root, toAttachBoxes,false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            road_fast_button= inflatedView.findViewById(R.id.road_fast_button);
            road_short_button= inflatedView.findViewById(R.id.road_short_button);
            off_road_button= inflatedView.findViewById(R.id.off_road_button);
            road_profile_options= inflatedView.findViewById(R.id.road_profile_options);
            offroad_profile_options= inflatedView.findViewById(R.id.offroad_profile_options);
            offroad_easy_button = inflatedView.findViewById(R.id.offroad_easy_button);
            offroad_medium_button = inflatedView.findViewById(R.id.offroad_medium_button);
            offroad_hard_button = inflatedView.findViewById(R.id.offroad_hard_button);

            avoid_tolls_button = inflatedView.findViewById(R.id.avoid_tolls_button);
            avoid_motorways_button = inflatedView.findViewById(R.id.avoid_motorways_button);
            avoid_tolls_switch =  inflatedView.findViewById(R.id.avoid_tolls_switch);
            avoid_motorways_button_switch =  inflatedView.findViewById(R.id.avoid_motorways_button_switch);

            // Stored profile mode picks the filled button and the visible panel: 0 is road_fast, 1
            // is road_fun, 2 is off_road. For example a stored 2 fills off_road_button, hides the
            // road options and shows the difficulty row; any other value leaves the layout's own
            // backgrounds.
            if(mapInstance.getPreferencesManagerMap().getProfileMode()==0){
                road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                calcprofile = RouteCalculator.CalcProfile.road_fast;
                road_profile_options.setVisibility(View.VISIBLE);
                offroad_profile_options.setVisibility(View.INVISIBLE);
            }else if(mapInstance.getPreferencesManagerMap().getProfileMode()==1){
                road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                calcprofile = RouteCalculator.CalcProfile.road_fun;
                road_profile_options.setVisibility(View.VISIBLE);
                offroad_profile_options.setVisibility(View.INVISIBLE);
            }else if(mapInstance.getPreferencesManagerMap().getProfileMode()==2){
                road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                calcprofile = RouteCalculator.CalcProfile.off_road;
                road_profile_options.setVisibility(View.INVISIBLE);
                offroad_profile_options.setVisibility(View.VISIBLE);
            }

            // Each profile button repaints all three buttons at once, then passes the panel swap,
            // the calcprofile change and the saved mode to Animate.buttonPressCallback with the
            // pressed view, so the choice also holds for later opens.
            road_fast_button.setOnClickListener(v->{
                road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                Animate.buttonPressCallback(()->{
                    road_profile_options.setVisibility(View.VISIBLE);
                    offroad_profile_options.setVisibility(View.INVISIBLE);
                    calcprofile = RouteCalculator.CalcProfile.road_fast;
                    mapInstance.getPreferencesManagerMap().setProfileMode(0);
                },road_fast_button);
            });

            // Same pattern as the fast button, mapped to road_fun and stored mode 1.
            road_short_button.setOnClickListener(v->{
                road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                Animate.buttonPressCallback(()->{
                    road_profile_options.setVisibility(View.VISIBLE);
                    offroad_profile_options.setVisibility(View.INVISIBLE);
                    calcprofile = RouteCalculator.CalcProfile.road_fun;
                    mapInstance.getPreferencesManagerMap().setProfileMode(1);
                },road_short_button);

            });

            // The off-road choice makes the difficulty row replace the road options and stores
            // mode 2.
            off_road_button.setOnClickListener(v->{
                road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                Animate.buttonPressCallback(()->{
                    road_profile_options.setVisibility(View.INVISIBLE);
                    offroad_profile_options.setVisibility(View.VISIBLE);
                    calcprofile = RouteCalculator.CalcProfile.off_road;
                    mapInstance.getPreferencesManagerMap().setProfileMode(2);
                },off_road_button);

            });

            // Difficulty 0, 1 and 2 fill easy, medium and hard; any other value keeps the layout
            // backgrounds. Difficulty has no field here and is read back from preferences when the
            // route starts.
            if(mapInstance.getPreferencesManagerMap().getOffRoadDifficulty()==0){
                offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

            }else if(mapInstance.getPreferencesManagerMap().getOffRoadDifficulty()==1){
                offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            }else if(mapInstance.getPreferencesManagerMap().getOffRoadDifficulty()==2){
                offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            }

            // Difficulty buttons repaint right away and only save the level; the saved value is
            // what button_1 later passes on.
            offroad_easy_button.setOnClickListener(v->{
                offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                Animate.buttonPressCallback(()->{mapInstance.getPreferencesManagerMap().setOffRoadDifficulty(0);},offroad_easy_button);
            });

            offroad_medium_button.setOnClickListener(v->{
                offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                Animate.buttonPressCallback(()->{mapInstance.getPreferencesManagerMap().setOffRoadDifficulty(1);},offroad_medium_button);
            });

            offroad_hard_button.setOnClickListener(v->{
                offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                Animate.buttonPressCallback(()->{mapInstance.getPreferencesManagerMap().setOffRoadDifficulty(2);},offroad_hard_button);
            });

            // These lookups use the same ids as the switch fields, so when the controller enter
            // action toggles a field, these listeners fire and save the new state.
            SwitchMaterial tolls =  inflatedView.findViewById(R.id.avoid_tolls_switch);
            SwitchMaterial motorways = inflatedView.findViewById(R.id.avoid_motorways_button_switch);



            // The saved state is restored before the listeners are attached, so this restore does
            // not write back to preferences.
            tolls.setChecked(mapInstance.getPreferencesManagerMap().getAvoidTolls());
            motorways.setChecked(mapInstance.getPreferencesManagerMap().getAvoidMotorways());

            // Each toggle saves at once; the calculation reads the saved values, not the switch
            // state.
            tolls.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setAvoidTolls(b));
            motorways.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setAvoidMotorways(b));

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);
            // Landscape layouts place the two buttons side by side with left/right drawables;
            // portrait stacks them with top/bottom drawables.
            button_1.setOnClickListener(v->{
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(()->{
                    // The dialog closes first. The lambda still reads this.destination, which
                    // closeBox leaves set, and reads tolls, motorways and difficulty from
                    // preferences at this moment, so the latest changes count. The final true is
                    // passed through as shown.
                    closeBox();

                    mapInstance.getRouteCalculator().InitiateCalculationFromDialog(
                        calcprofile,
                        mapInstance.getPreferencesManagerMap().getAvoidTolls(),
                        mapInstance.getPreferencesManagerMap().getAvoidMotorways(),
                        mapInstance.getPreferencesManagerMap().getOffRoadDifficulty(),
                        this.destination,
                        true
                    );

                },button_1);
            });
            // Cancel path: paints itself selected and closes without calculating; the controller
            // back key routes here too.
            button_2.setOnClickListener(v->{
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(this::closeBox,button_2);
            });

        }else{
            // A view that still has a parent cannot be added again (addView throws
            // IllegalStateException), so it is detached before the addView below.
            toAttachBoxes.removeView(inflatedView);
        }
        // The box stays hidden until after the add; post runs the 150 ms, non-repeating fade-in on
        // a later pass, after the view is attached, and then shows it.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);
        inflatedView.post(()->{
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Resets the controller focus to button_1 and detaches the view. The view fields keep their
     * old references, so the button_1 null checks in doControllerAction only matter before the
     * first show.
     */
    public void closeBox(){
        controllerSelection=1;
        if(inflatedView!=null){
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
    }

    /**
     * True from show() until closeBox().
     */
    public boolean isVisible(){
        return inflatedView!=null;
    }

    /**
     * Moves the controller focus kept in controllerSelection and repaints highlights. Rows from
     * top: 5 to 7 profile buttons, then either 3/4 avoid toggles for road modes or 8 to 10
     * difficulty for off-road, then 1/2 dialog buttons. Up and down change rows, left and right
     * move within one, enter activates the focused control and back cancels. Leaving the profile
     * or difficulty rows calls setBaseProfile to restore the chosen-state look.
     */
    public void doControllerAction(ControllerManager.controllerKeys key) {
        switch (key){
            case up:{
                // From the dialog buttons, up goes to the panel above: the tolls toggle (3) for
                // stored mode 0 or 1, or easy difficulty (8) for mode 2, because only that panel
                // is visible. In landscape both buttons share one row and go up directly; in
                // portrait button_2 first steps to button_1.
                if(controllerSelection==1||controllerSelection==2){
                    if(button_1!=null){
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            if(mapInstance.getPreferencesManagerMap().getProfileMode()==0||mapInstance.getPreferencesManagerMap().getProfileMode()==1){
                                controllerSelection=3;
                                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                avoid_tolls_button.setBackgroundResource(R.drawable.global_box_fill_accent);
                            }else if(mapInstance.getPreferencesManagerMap().getProfileMode()==2){
                                controllerSelection=8;
                                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                // setBaseProfile clears any earlier highlight in the profile and
                                // difficulty rows before easy gets the focus drawable.
                                setBaseProfile();
                                offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                            }
                        }else{
                            if(controllerSelection==2){
                                controllerSelection=1;
                                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            }else if(controllerSelection==1){
                                if(mapInstance.getPreferencesManagerMap().getProfileMode()==0||mapInstance.getPreferencesManagerMap().getProfileMode()==1){
                                    controllerSelection=3;
                                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                                    avoid_tolls_button.setBackgroundResource(R.drawable.global_box_fill_accent);
                                }else if(mapInstance.getPreferencesManagerMap().getProfileMode()==2){
                                    controllerSelection=8;
                                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                                    setBaseProfile();
                                    offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                                }
                            }

                        }
                    }
                }else if(controllerSelection==3||controllerSelection==4){
                    if(button_1!=null){
                        controllerSelection=5;
                        avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }else if(controllerSelection==8||controllerSelection==9||controllerSelection==10){
                    if(button_1!=null){
                        controllerSelection=5;
                        setBaseProfile();
                        road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                    }
                }
            }
            break;
            case down:{
                // Down from either toggle returns to button_1, using the drawable that matches the
                // orientation.
                if(controllerSelection==4||controllerSelection==3){
                    if(button_1!=null){
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            controllerSelection=1;
                            avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                            avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                            button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        }else{
                            controllerSelection=1;
                            avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                            avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                            button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        }
                    }
                }else if(controllerSelection==8||controllerSelection==9||controllerSelection==10){
                    if(button_1!=null){
                        controllerSelection=1;
                        button_1.setBackgroundResource(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape) ? R.drawable.dialog_button_selected_left : R.drawable.dialog_button_selected_top);
                        setBaseProfile();
                    }
                }else if(controllerSelection==5|controllerSelection==6|controllerSelection==7){
                    if(button_1!=null){
                        if(mapInstance.getPreferencesManagerMap().getProfileMode()==0||mapInstance.getPreferencesManagerMap().getProfileMode()==1){
                            controllerSelection=3;
                            setBaseProfile();
                            avoid_tolls_button.setBackgroundResource(R.drawable.global_box_fill_accent);
                        }else if(mapInstance.getPreferencesManagerMap().getProfileMode()==2){
                            controllerSelection=8;
                            setBaseProfile();
                            offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);
                        }
                    }
                }else if(controllerSelection==1){
                    controllerSelection=2;
                    avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
            }
            break;
            // Left steps one control within a row: 2 to 1, 4 to 3, 6 to 5, 7 to 6, 9 to 8, 10 to
            // 9. The leftmost positions 1, 3, 5 and 8 ignore it.
            case left:{
                if(controllerSelection==2){ if(button_1!=null){ controllerSelection=1;button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right); } }
                else if(controllerSelection==4){ if(button_1!=null) {controllerSelection=3;avoid_tolls_button.setBackgroundResource(R.drawable.global_box_fill_accent);avoid_motorways_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);} }
                else if(controllerSelection==6){if(button_1!=null) {controllerSelection=5;setBaseProfile();road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);}}
                else if(controllerSelection==7){if(button_1!=null) {controllerSelection=6;setBaseProfile();road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);}}
                else if(controllerSelection==9){if(button_1!=null) {controllerSelection=8;setBaseProfile();offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);}}
                else if(controllerSelection==10){if(button_1!=null) {controllerSelection=9;setBaseProfile();offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);}}
            }
            break;
            // Right mirrors left: 1 to 2, 3 to 4, 5 to 6, 6 to 7, 8 to 9, 9 to 10. The rightmost
            // positions 2, 4, 7 and 10 ignore it.
            case right:{
                if(controllerSelection==1){ if(button_1!=null){ controllerSelection=2; button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);button_2.setBackgroundResource(R.drawable.dialog_button_selected_right); } }
                else if(controllerSelection==3){ if(button_1!=null) {controllerSelection=4;avoid_tolls_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);avoid_motorways_button.setBackgroundResource(R.drawable.global_box_fill_accent);} }
                else if(controllerSelection==5){ if(button_1!=null) {controllerSelection=6;setBaseProfile();road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);} }
                else if(controllerSelection==6){ if(button_1!=null) {controllerSelection=7;setBaseProfile();off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);} }
                else if(controllerSelection==8){ if(button_1!=null) {controllerSelection=9;setBaseProfile();offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);} }
                else if(controllerSelection==9){ if(button_1!=null) {controllerSelection=10;setBaseProfile();offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_accent_selected);} }
            }
            break;
            case enter:
            {
                // Enter on button_1 runs its click, which closes the dialog and starts the route,
                // then leaves panning mode on the map controls.
                if(controllerSelection==1){
                    if(button_1!=null){button_1.callOnClick();mapInstance.getMapControls().exitPanningMode();}
                }else if(controllerSelection==2){
                    if(button_2!=null) button_2.callOnClick();
                }else if(controllerSelection==3){
                    // Flipping the switch fires the listener attached in show(), which saves the
                    // new value.
                    if(avoid_tolls_switch!=null) avoid_tolls_switch.setChecked(!avoid_tolls_switch.isChecked());
                }else if(controllerSelection==4){
                    if(avoid_motorways_button_switch!=null) avoid_motorways_button_switch.setChecked(!avoid_motorways_button_switch.isChecked());
                }else if(controllerSelection==5){
                    // Enter on a profile or difficulty button replays its click, so the choice is
                    // saved and the button's chosen-state painting replaces the focus highlight.
                    if(road_fast_button!=null) road_fast_button.callOnClick();
                }else if(controllerSelection==6){
                    if(road_short_button!=null) road_short_button.callOnClick();
                }else if(controllerSelection==7){
                    if(off_road_button!=null) off_road_button.callOnClick();
                }else if(controllerSelection==8){
                    if(offroad_easy_button!=null) offroad_easy_button.callOnClick();
                }else if(controllerSelection==9){
                    if(offroad_medium_button!=null) offroad_medium_button.callOnClick();
                }else if(controllerSelection==10){
                    if(offroad_hard_button!=null) offroad_hard_button.callOnClick();
                }
            }
            break;
            case back:
            {
                // Back acts as cancel through button_2's click, which closes the dialog.
                if(button_2!=null) button_2.callOnClick();
            }
            break;
        }
    }

    /**
     * Repaints profile and difficulty buttons from preferences as show() does, removing any
     * controller highlight, and resets calcprofile and panel visibility from the stored mode. It
     * dereferences the view fields, so every caller reaches it only after a button_1 null check.
     */
    private void setBaseProfile(){
        if(mapInstance.getPreferencesManagerMap().getProfileMode()==0){
            road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            calcprofile = RouteCalculator.CalcProfile.road_fast;
            road_profile_options.setVisibility(View.VISIBLE);
            offroad_profile_options.setVisibility(View.INVISIBLE);
        }else if(mapInstance.getPreferencesManagerMap().getProfileMode()==1){
            road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            calcprofile = RouteCalculator.CalcProfile.road_fun;
            road_profile_options.setVisibility(View.VISIBLE);
            offroad_profile_options.setVisibility(View.INVISIBLE);
        }else if(mapInstance.getPreferencesManagerMap().getProfileMode()==2){
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            calcprofile = RouteCalculator.CalcProfile.off_road;
            road_profile_options.setVisibility(View.INVISIBLE);
            offroad_profile_options.setVisibility(View.VISIBLE);
        }

        // Difficulty is repainted separately from the profile, so a focus highlight on a
        // difficulty button is cleared even when the off-road panel is hidden.
        if(mapInstance.getPreferencesManagerMap().getOffRoadDifficulty()==0){
            offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

        }else if(mapInstance.getPreferencesManagerMap().getOffRoadDifficulty()==1){
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
        }else if(mapInstance.getPreferencesManagerMap().getOffRoadDifficulty()==2){
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
        }

    }

}
