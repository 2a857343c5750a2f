/*
 * Builds a route profile chooser. The constructor inflates R.layout.map_router_root into the given
 * container and reads the incoming profile name to preselect a road or off-road mode, an off-road
 * difficulty and the avoid switches. It then fades the dialog in. Click and switch listeners keep
 * the choice in calcprofile, offRoadDifficult, avoidTolls and avoidMotorways and repaint buttons,
 * but nothing reaches the caller until a bottom button is pressed. Save turns the fields back into
 * a .brf name for SetProfile, the other two buttons forward to CancelDialog or StartPlanner, and
 * closeBox detaches the view.
 */
package com.renvaren.dmd2launcher.Map.Router.dialogs;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.Router.RouteCalculator.CalcProfile;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class RouteProfileSelection {

    /**
     * Container that receives the inflated view on construction and from which closeBox removes it
     * again.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Root of the inflated layout; closeBox sets it to null, which makes any later closeBox call
     * do nothing.
     */
    private View inflatedView;
    private ConstraintLayout dialogBox;

    private final RouteProfileSelectInterface selectionInterface;

    private ConstraintLayout road_fast_button;
    private ConstraintLayout road_short_button;
    private ConstraintLayout off_road_button;

    private ConstraintLayout road_profile_options;

    private ConstraintLayout offroad_profile_options;
    private ConstraintLayout offroad_easy_button;
    private ConstraintLayout offroad_medium_button;
    private ConstraintLayout offroad_hard_button;

    /**
     * Selected routing mode; road_fast is also what remains if the incoming profile name matches
     * none of the three mode substrings.
     */
    private CalcProfile calcprofile = CalcProfile.road_fast;
    /**
     * Off-road difficulty index: 0 easy, 1 medium, 2 hard, the only values assigned anywhere here;
     * it is kept while a road mode is selected but read by setProfile only for off_road.
     */
    private int offRoadDifficult = 0;

    /**
     * Mirrors the avoid-tolls switch; together with avoidMotorways it picks one of four road
     * profile names in setProfile.
     */
    private boolean avoidTolls=false;
    private boolean avoidMotorways=false;

    private AppCompatTextView button_1_text;
    private ConstraintLayout button_1;
    private ConstraintLayout button_2;
    private ConstraintLayout button_3;

    public RouteProfileSelection(MapInstance mapInstance, ViewGroup toAttachBoxes, RouteProfileSelectInterface selectionInterface, String profile, boolean allowPlaner)
    {
        this.toAttachBoxes=toAttachBoxes;
        this.selectionInterface=selectionInterface;
        // Inflated with attachToRoot false so the view is added explicitly at the end, after all
        // listeners are wired and the dialog box is hidden.
        inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_router_root,toAttachBoxes,false);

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
        // The first action button is relabelled as save; pressing it commits the selection through
        // setProfile.
        button_1_text.setText(mapInstance.getContext().getText(R.string.save));



        // Mode is recognised by substring, so a full file name such as road-fun-avoid--tolls.brf
        // selects road_fun; the chosen button gets the filled accent background, the others the
        // thin contour, and only the matching options panel is visible. If no branch matches,
        // backgrounds and panel visibility stay as the layout defines them.
        if (profile.contains("road-fast"))
        {
            road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            calcprofile=CalcProfile.road_fast;
            road_profile_options.setVisibility(View.VISIBLE);
            offroad_profile_options.setVisibility(View.INVISIBLE);
        }
        else if (profile.contains("road-fun"))
        {
            road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            calcprofile=CalcProfile.road_fun;
            road_profile_options.setVisibility(View.VISIBLE);
            offroad_profile_options.setVisibility(View.INVISIBLE);

        }
        else if (profile.contains("offroad"))
        {
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            calcprofile=CalcProfile.off_road;
            road_profile_options.setVisibility(View.INVISIBLE);
            offroad_profile_options.setVisibility(View.VISIBLE);
        }

        // Difficulty is parsed from the same name independently of the mode; road profile names
        // contain none of these words, so for them offRoadDifficult stays 0 and the difficulty
        // buttons keep their layout backgrounds.
        if (profile.contains("easy"))
        {
            offRoadDifficult=0;
            offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);

        }
        else if (profile.contains("medium"))
        {
            offRoadDifficult=1;
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
        }
        else if (profile.contains("hard"))
        {
            offRoadDifficult=2;
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
        }

        SwitchMaterial tollsSwitch = inflatedView.findViewById(R.id.avoid_tolls_switch);
        SwitchMaterial motorwaysSwitch = inflatedView.findViewById(R.id.avoid_motorways_button_switch);

        // Order matters: avoid--tolls is a prefix of avoid--tolls--motorways, so the combined name
        // must be tested before it. For road-fast-avoid--tolls--motorways.brf the first test fails
        // because avoid--motorways does not occur in it, the second matches and both flags become
        // true; testing avoid--tolls first would leave avoidMotorways false.
        if (profile.contains("avoid--motorways"))
        {
            avoidMotorways=true;
            avoidTolls=false;

        }
        else if (profile.contains("avoid--tolls--motorways"))
        {
            avoidTolls=true;
            avoidMotorways=true;
        }
        else if (profile.contains("avoid--tolls"))
        {
            avoidTolls=true;
            avoidMotorways=false;
        }

        // Switches are set before their listeners are attached, so this initial state is not
        // echoed through them; names with no avoid part leave both off.
        tollsSwitch.setChecked(avoidTolls);
        motorwaysSwitch.setChecked(avoidMotorways);

        // Listeners only update the flags; these flags are read only by setProfile, so a change
        // reaches the caller only through save.
        tollsSwitch.setOnCheckedChangeListener((buttonView, b) -> avoidTolls=b);

        motorwaysSwitch.setOnCheckedChangeListener((buttonView, b) -> avoidMotorways=b);




        // Backgrounds change at once, while the mode and panel change sit in the callback handed
        // to Animate.buttonPressCallback and are then posted to the main thread handler, so
        // calcprofile updates only after that callback fires and the post runs.
        road_fast_button.setOnClickListener(v -> {
            road_fast_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                road_profile_options.setVisibility(View.VISIBLE);
                offroad_profile_options.setVisibility(View.INVISIBLE);
                calcprofile=CalcProfile.road_fast;
            }),road_fast_button);

        });

        road_short_button.setOnClickListener(v -> {
            road_short_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                road_profile_options.setVisibility(View.VISIBLE);
                offroad_profile_options.setVisibility(View.INVISIBLE);
                calcprofile=CalcProfile.road_fun;
            }),road_short_button);

        });



        off_road_button.setOnClickListener(v -> {
            road_short_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            road_fast_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            off_road_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                road_profile_options.setVisibility(View.INVISIBLE);
                offroad_profile_options.setVisibility(View.VISIBLE);
                calcprofile=CalcProfile.off_road;
            }),off_road_button);

        });

        // Difficulty buttons assign offRoadDifficult directly in the callback without a
        // main-thread post; the choice is kept even while a road mode is active.
        offroad_easy_button.setOnClickListener(v -> {
            offroad_easy_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            Animate.buttonPressCallback(() -> offRoadDifficult=0,offroad_easy_button);
        });


        offroad_medium_button.setOnClickListener(v -> {
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            offroad_hard_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            Animate.buttonPressCallback(() -> offRoadDifficult=1,offroad_medium_button);
        });

        offroad_hard_button.setOnClickListener(v -> {
            offroad_easy_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_medium_button.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            offroad_hard_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
            Animate.buttonPressCallback(() -> offRoadDifficult=2,offroad_hard_button);
        });


        button_1 = inflatedView.findViewById(R.id.button_1);
        button_2 = inflatedView.findViewById(R.id.button_2);
        button_3 = inflatedView.findViewById(R.id.button_3);



        // Bottom buttons repaint all three as one group; landscape uses left/right/center
        // drawables and portrait top/bottom/center, with button_3 the center piece in both.
        button_1.setOnClickListener(v -> {


            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }
            else
            {
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }

            // Save converts the current fields to a profile name via setProfile, posted to the
            // main thread handler; the dialog is not closed here.
            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::setProfile),button_1);
        });

        button_2.setOnClickListener(v -> {


            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }
            else
            {
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }
            // Cancel forwards straight to the caller without posting or reading any selection
            // state.
            Animate.buttonPressCallback(selectionInterface::CancelDialog,button_2);
        });

        button_3.setOnClickListener(v -> {

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }
            else
            {
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }
            // StartPlanner is passed no profile and setProfile is not called, so unsaved changes
            // in the dialog are not reported on this path.
            Animate.buttonPressCallback(selectionInterface::StartPlanner,button_3);
        });

        // GONE rather than INVISIBLE, so a hidden planner button takes no space in the layout.
        if (allowPlaner) button_3.setVisibility(View.VISIBLE);
        else button_3.setVisibility(View.GONE);





        // Hidden before attaching so the box does not appear at full opacity before the fade; post
        // defers the 150 ms FadeIn until the attached view handles its queued message, and
        // visibility is restored right after the animation is started.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);

        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);

        });

    }

    /**
     * Builds the .brf name from the mode and flags: road modes yield mode-avoid--tolls--motorways,
     * -avoid--motorways, -avoid--tolls or -all, so road_fun with only avoidTolls gives
     * road-fun-avoid--tolls.brf; off_road yields offroad-easy, -medium or -hard from
     * offRoadDifficult and ignores the avoid flags. These names carry the substrings the
     * constructor parses, so a saved name reopens with the same selection.
     */
    private void setProfile()
    {
        if (calcprofile==CalcProfile.road_fast)
        {
            // Both flags are tested first, since either single-flag branch would otherwise catch
            // the combined case.
            if (avoidMotorways && avoidTolls)
            {
                selectionInterface.SetProfile("road-fast-avoid--tolls--motorways.brf");
            }
            else if (avoidMotorways)
            {
                selectionInterface.SetProfile("road-fast-avoid--motorways.brf");
            }
            else if (avoidTolls)
            {
                selectionInterface.SetProfile("road-fast-avoid--tolls.brf");
            }
            else selectionInterface.SetProfile("road-fast-all.brf");
        }
        else if (calcprofile == CalcProfile.road_fun)
        {
            if (avoidMotorways && avoidTolls)
            {
                selectionInterface.SetProfile("road-fun-avoid--tolls--motorways.brf");
            }
            else if (avoidMotorways)
            {
                selectionInterface.SetProfile("road-fun-avoid--motorways.brf");
            }
            else if (avoidTolls)
            {
                selectionInterface.SetProfile("road-fun-avoid--tolls.brf");
            }
            else selectionInterface.SetProfile("road-fun-all.brf");
        }
        else if (calcprofile== CalcProfile.off_road)
        {
            // Only 0, 1 and 2 are handled; any other value would send no profile at all.
            if (offRoadDifficult==0)
            {
                selectionInterface.SetProfile("offroad-easy.brf");
            }
            else if (offRoadDifficult==1)
            {
                selectionInterface.SetProfile("offroad-medium.brf");
            }
            else if (offRoadDifficult==2)
            {
                selectionInterface.SetProfile("offroad-hard.brf");
            }

        }
    }

    /**
     * Removes the dialog from its container; inflatedView is nulled after removal, so a repeated
     * call finds it null and does nothing.
     */
    public void closeBox()
    {
        if (inflatedView!=null && toAttachBoxes!=null)
        {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
    }
}
