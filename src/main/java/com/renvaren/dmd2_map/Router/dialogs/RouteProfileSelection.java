/*
 * Builds an in-map dialog for choosing a route profile: on-road fast, on-road fun, or off-road at
 * one of three difficulties, with switches to avoid tolls and motorways. The constructor inflates
 * the layout and reads an initial profile name to preselect buttons and seed four fields. It then
 * wires click and switch listeners that change those fields and restyle buttons, and attaches the
 * view with a short fade-in. The confirm button turns the fields into a profile file name and
 * passes it to the interface; the cancel button calls the interface's cancel method. The caller
 * removes the view with closeBox.
 */
package com.renvaren.dmd2_map.Router.dialogs;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.Router.RouteCalculator;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;

/**
 * Keeps the selection state in four fields; the listeners write them and setProfile reads them
 * when the user confirms.
 */
public class RouteProfileSelection {

    /**
     * Parent that the inflated layout is added to in the constructor and removed from in closeBox.
     */
    private final ViewGroup toAttachBoxes;
    private final RouteProfileSelectInterface selectionInterface;
    /**
     * Set to null by closeBox; that is what stops a second close from removing it again.
     */
    private View inflatedView;
    private ConstraintLayout dialogBox;

    /**
     * Top-level profile buttons; exactly one gets the filled accent background and the other two
     * get the thin outline.
     */
    private ConstraintLayout road_fast_button;
    private ConstraintLayout road_short_button;
    private ConstraintLayout off_road_button;

    /**
     * Only one of these two panels is visible at a time: road options for the two road profiles,
     * off-road options for the off-road profile.
     */
    private ConstraintLayout road_profile_options;
    private ConstraintLayout offroad_profile_options;

    /**
     * Off-road difficulty buttons, styled one-of-three like the profile buttons; the choice is
     * stored as offRoadDifficult 0, 1 or 2.
     */
    private ConstraintLayout offroad_easy_button;
    private ConstraintLayout offroad_medium_button;
    private ConstraintLayout offroad_hard_button;


    /**
     * button_1 is the confirm button and button_2 the cancel button.
     */
    private AppCompatTextView button_1_text;
    private ConstraintLayout button_1;
    private ConstraintLayout button_2;

    /**
     * initialProfile must be non-null, since it is searched with String.contains; a name that
     * matches no pattern leaves the field defaults (road_fast, easy, no avoidance) and the
     * buttons' layout styling.
     */
    public RouteProfileSelection(final MapInstance mapInstance, final ViewGroup toAttachBoxes, final RouteProfileSelectInterface selectionInterface, final String initialProfile) {
        this.toAttachBoxes = toAttachBoxes;
        this.selectionInterface = selectionInterface;

        // Inflated with attachToRoot false so the view can be hidden and its listeners set before
        // it is added near the end of the constructor.
        inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_router_root, toAttachBoxes, false);
        dialogBox = inflatedView.findViewById(R.id.dialog_box);

        road_fast_button = inflatedView.findViewById(R.id.road_fast_button);
        road_short_button = inflatedView.findViewById(R.id.road_short_button);
        off_road_button = inflatedView.findViewById(R.id.off_road_button);

        road_profile_options = inflatedView.findViewById(R.id.road_profile_options);
        offroad_profile_options = inflatedView.findViewById(R.id.offroad_profile_options);


        offroad_easy_button = inflatedView.findViewById(R.id.offroad_easy_button);
        offroad_medium_button = inflatedView.findViewById(R.id.offroad_medium_button);
        offroad_hard_button = inflatedView.findViewById(R.id.offroad_hard_button);


        button_1_text = inflatedView.findViewById(R.id.button_1_text);

        // The confirm button's text is set in code to the "save" string.
        button_1_text.setText(mapInstance.getContext().getText(R.string.save));

        // Detects the profile by substring. For example, "road-fun-avoid--tolls.brf" matches only
        // "road-fun", so road_fun is selected and the road options panel is shown.
        if (initialProfile.contains("road-fast")) {
            road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            calcprofile = RouteCalculator.CalcProfile.road_fast;
            road_profile_options.setVisibility(View.VISIBLE);
            offroad_profile_options.setVisibility(View.INVISIBLE);
        } else if (initialProfile.contains("road-fun")) {
            road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            calcprofile = RouteCalculator.CalcProfile.road_fun;
            road_profile_options.setVisibility(View.VISIBLE);
            offroad_profile_options.setVisibility(View.INVISIBLE);
        } else if (initialProfile.contains("offroad")) {
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            calcprofile = RouteCalculator.CalcProfile.off_road;
            road_profile_options.setVisibility(View.INVISIBLE);
            offroad_profile_options.setVisibility(View.VISIBLE);
        }


        // Only off-road names contain a difficulty word. For a road name such as
        // "road-fast-all.brf", none match and offRoadDifficult keeps its default of 0.
        if (initialProfile.contains("easy")) {
            offRoadDifficult = 0;
            offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

        } else if (initialProfile.contains("medium")) {
            offRoadDifficult = 1;
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

        } else if (initialProfile.contains("hard")) {
            offRoadDifficult = 2;
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
        }


        // The avoid switches are local variables; after setup their listeners hold the only link
        // from the switches to the fields.
        SwitchMaterial avoidTollsSwitch = inflatedView.findViewById(R.id.avoid_tolls_switch);
        SwitchMaterial avoidMotorwaysSwitch = inflatedView.findViewById(R.id.avoid_motorways_button_switch);
        // The combined check must come before the tolls-only check. "avoid--tolls" is a substring
        // of "avoid--tolls--motorways", so testing it first would clear avoidMotorways.
        // "avoid--motorways" does not occur inside the combined name, so it is safe to test first.
        if (initialProfile.contains("avoid--motorways")) {
            avoidMotorways = true;
            avoidTolls = false;
        } else if (initialProfile.contains("avoid--tolls--motorways")) {
            avoidTolls = true;
            avoidMotorways = true;
        } else if (initialProfile.contains("avoid--tolls")) {
            avoidTolls = true;
            avoidMotorways = false;
        }
        // Setting the checked state before the listeners are attached keeps this initial sync from
        // triggering them.
        avoidTollsSwitch.setChecked(avoidTolls);
        avoidMotorwaysSwitch.setChecked(avoidMotorways);

        // The switches write the fields directly; they do not restyle anything or notify the
        // caller.
        avoidTollsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> avoidTolls = isChecked);
        avoidMotorwaysSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> avoidMotorways = isChecked);


        // The highlight changes right away. The panel switch and the profile change happen in the
        // callback given to Animate.buttonPressCallback, so calcprofile is updated only when that
        // callback runs.
        road_fast_button.setOnClickListener(view -> {
            road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            // Only this button changes the panels and calcprofile. The road-fun and off-road
            // handlers below follow the same pattern with their own profile and panel.
            Animate.buttonPressCallback(() -> {
                road_profile_options.setVisibility(View.VISIBLE);
                offroad_profile_options.setVisibility(View.INVISIBLE);
                calcprofile = RouteCalculator.CalcProfile.road_fast;
            }, road_fast_button);
        });

        road_short_button.setOnClickListener(view -> {
            road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

            Animate.buttonPressCallback(() -> {
                road_profile_options.setVisibility(View.VISIBLE);
                offroad_profile_options.setVisibility(View.INVISIBLE);
                calcprofile = RouteCalculator.CalcProfile.road_fun;
            }, road_short_button);
        });

        off_road_button.setOnClickListener(view -> {
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);

            Animate.buttonPressCallback(() -> {
                road_profile_options.setVisibility(View.INVISIBLE);
                offroad_profile_options.setVisibility(View.VISIBLE);
                calcprofile = RouteCalculator.CalcProfile.off_road;
            }, off_road_button);
        });

        // The difficulty handlers change only offRoadDifficult. It is ignored unless calcprofile
        // is off_road when confirming.
        offroad_easy_button.setOnClickListener(view -> {
            offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            Animate.buttonPressCallback(() -> {
                offRoadDifficult = 0;
            }, offroad_easy_button);
        });

        offroad_medium_button.setOnClickListener(view -> {
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            Animate.buttonPressCallback(() -> {
                offRoadDifficult = 1;
            }, offroad_medium_button);
        });

        offroad_hard_button.setOnClickListener(view -> {
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            Animate.buttonPressCallback(() -> {
                offRoadDifficult = 2;
            }, offroad_hard_button);
        });


        // Looked up here, after the profile listeners are set, because the confirm and cancel
        // listeners below refer to these fields.
        button_1 = inflatedView.findViewById(R.id.button_1);
        button_2 = inflatedView.findViewById(R.id.button_2);


        // The is_landscape resource chooses between side-by-side (left/right) and stacked
        // (top/bottom) button drawables for the selected-button styling.
        button_1.setOnClickListener(view -> {
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            } else {
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
            }
            // Confirm builds the file name from the current fields and reports it. It does not
            // close the dialog; closing is left to the interface implementation or a call to
            // closeBox.
            Animate.buttonPressCallback(this::setProfile, button_1);
        });
        // Cancel mirrors the confirm styling, with button_2 shown as selected instead.
        button_2.setOnClickListener(view -> {
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
            } else {
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
            }
            Animate.buttonPressCallback(selectionInterface::CancelDialog, button_2);
        });
        // Kept invisible until the fade-in starts, so the box does not show at full opacity before
        // the animation.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);
        // Posted so the 150 ms single-play fade runs after the view has been added to the parent.
        inflatedView.post(() ->
        {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * These initializers run before the constructor body even though they appear after it. So they
     * are the fallbacks whenever initialProfile matches no pattern.
     */
    private RouteCalculator.CalcProfile calcprofile = RouteCalculator.CalcProfile.road_fast;
    /**
     * 0 means easy, 1 medium, 2 hard; it matches the difficulty word in off-road file names.
     */
    private int offRoadDifficult = 0;
    /**
     * Used only for the road profiles; setProfile ignores both avoid flags when the profile is
     * off_road.
     */
    private boolean avoidTolls = false;
    private boolean avoidMotorways = false;

    /**
     * Builds the name as the profile prefix plus a suffix. For example, road_fun with both avoid
     * flags set gives "road-fun-avoid--tolls--motorways.brf", and off_road with difficulty 1 gives
     * "offroad-medium.brf". These names use the same substrings the constructor searches for, so a
     * reported name can be passed back as initialProfile to restore the same state.
     */
    private void setProfile() {
        // Both flags set gives the combined "avoid--tolls--motorways" suffix; one flag gives that
        // flag's suffix; neither gives "all".
        if (calcprofile == RouteCalculator.CalcProfile.road_fast) {
            if (avoidMotorways && avoidTolls) {
                selectionInterface.SetProfile("road-fast-avoid--tolls--motorways.brf");
            } else if (avoidMotorways) {
                selectionInterface.SetProfile("road-fast-avoid--motorways.brf");
            } else if (avoidTolls) {
                selectionInterface.SetProfile("road-fast-avoid--tolls.brf");
            } else {
                selectionInterface.SetProfile("road-fast-all.brf");
            }
        } else if (calcprofile == RouteCalculator.CalcProfile.road_fun) {
            if (avoidMotorways && avoidTolls) {
                selectionInterface.SetProfile("road-fun-avoid--tolls--motorways.brf");
            } else if (avoidMotorways) {
                selectionInterface.SetProfile("road-fun-avoid--motorways.brf");
            } else if (avoidTolls) {
                selectionInterface.SetProfile("road-fun-avoid--tolls.brf");
            } else {
                selectionInterface.SetProfile("road-fun-all.brf");
            }
        } else if (calcprofile == RouteCalculator.CalcProfile.off_road) {
            // A difficulty other than 0, 1 or 2 matches no branch, and SetProfile is not called.
            if (offRoadDifficult == 0) {
                selectionInterface.SetProfile("offroad-easy.brf");
            } else if (offRoadDifficult == 1) {
                selectionInterface.SetProfile("offroad-medium.brf");
            } else if (offRoadDifficult == 2) {
                selectionInterface.SetProfile("offroad-hard.brf");
            }
        }
    }

    /**
     * Can be called more than once; after the first removal inflatedView is null, so later calls
     * do nothing.
     */
    public void closeBox() {
        if (inflatedView != null && toAttachBoxes != null) {

            toAttachBoxes.removeView(inflatedView);
            // Only the reference to the inflated view is cleared; the other view fields still
            // point into the removed layout.
            inflatedView = null;
        }
    }
}
