package com.renvaren.dmd2launcher.Map.TripPlanner;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

/**
 * Drives the routing-profile panel: the three profile tiles, their sub-options, the profile
 * settings overlays, quick mode and remote-controller focus. Edits go to the selected part when
 * selectedPart is non-null, and to the global profile otherwise.
 */
public class TripPlannerManager {

    private final MapInstance mapInstance;
    private View inflatedView;


    private ConstraintLayout quick_mode_abort_button;
    private ConstraintLayout quick_mode_full_router_button;
    private ConstraintLayout right_panel_button_finish;

    // Profile Selection
    private ConstraintLayout profile_selection_container;
    private ConstraintLayout road_profile_selection;
    private ConstraintLayout road_fun_profile_selection;
    private ConstraintLayout offroad_profile_selection;
    private ConstraintLayout profile_option1, profile_option2, profile_option3;
    private AppCompatTextView profile_option1_label;
    private AppCompatTextView profile_option2_label;

    // Controller navigation for profile selection
    private int controllerFocusIndex = 0;
    /**
     * While false, the first controller key inside the panel only lights the focus and is
     * consumed, so it never clicks anything.
     */
    private boolean controllerActive = false;
    /**
     * True while controller focus sits on the quick mode abort button rather than on a panel
     * element. In that state up and down are ignored.
     */
    private boolean controllerOnCancel = false;
    private ConstraintLayout save_profile_button;

    // Profile settings
    private AppCompatImageView profile_settings_button;
    private ConstraintLayout profile_settings_menu_overlay;
    private ConstraintLayout profile_settings_special_button;
    private ConstraintLayout profile_settings_road_tuning_button;
    private ConstraintLayout profile_special_overlay;
    private ConstraintLayout profile_road_tuning_overlay;

    // Profile special switches
    private MaterialSwitch profile_special_consider_town;
    private MaterialSwitch profile_special_consider_forest;
    private MaterialSwitch profile_special_consider_river;
    private MaterialSwitch profile_special_consider_noise;
    private MaterialSwitch profile_special_consider_traffic;

    // Profile road tuning switches
    private MaterialSwitch profile_road_tuning_avoid_primary;
    private MaterialSwitch profile_road_tuning_avoid_secondary;
    private MaterialSwitch profile_road_tuning_avoid_tertiary;
    private MaterialSwitch profile_road_tuning_avoid_urban;

    // Profile state (standard settings)
    private int profileSelectionTop = 1; // 1: ROAD, 2: FUN, 3: OFF-ROAD
    /**
     * avoidTolls and avoidMotorways only matter for ROAD and FUN. offMode (1 to 3) only matters
     * for OFF-ROAD and matches profile_option1 to profile_option3.
     */
    private boolean avoidTolls = false;
    private boolean avoidMotorways = false;
    private int offMode = 1;

    // Advanced profile settings
    private boolean profileConsiderTown = true;       // default: true
    private boolean profileConsiderForest = false;    // default: false
    private boolean profileConsiderRiver = false;     // default: false
    private boolean profileConsiderNoise = false;      // default: false
    private boolean profileConsiderTraffic = false;   // default: false
    private boolean profileAvoidPrimary = false;      // default: false
    private boolean profileAvoidSecondary = false;     // default: false
    private boolean profileAvoidTertiary = true;      // default: true
    private boolean profileAvoidUrban = true;          // default: true

    // Quick mode state
    public boolean quickMode = false;
    /**
     * Only edits to a selected part are refused while this is true. Global profile clicks still go
     * through.
     */
    public boolean isCalculating = false;

    // Selected routed part
    public RoutedPart selectedPart = null;

    // Active selection state (for part-specific profile changes)
    private int activeSelectionTop = 1; // 1: ROAD, 2: FUN, 3: OFF-ROAD
    /**
     * These mirror avoidTolls, avoidMotorways and offMode but apply to selectedPart, so changing a
     * part never alters the global profile.
     */
    private boolean activeSelectionAvoidTolls = false;
    private boolean activeSelectionAvoidMotorways = false;
    private int activeSelectionOffMode = 1;

    /**
     * inflatedView must be set before this runs. The container, save button, tiles and options are
     * used without null checks, but the settings views are checked.
     */
    private void initProfileSettings() {
        // Find profile selection container
        profile_selection_container = inflatedView.findViewById(R.id.profile_selection_container);
        profile_selection_container.setVisibility(View.INVISIBLE);

        // Save Profile Button
        save_profile_button = inflatedView.findViewById(R.id.save_profile_button);
        // The settings button is hidden before the slide-out starts. What follows depends on
        // quickMode as read when the animation ends, not when the button was pressed.
        save_profile_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            if (profile_settings_button != null) {
                profile_settings_button.setVisibility(View.GONE);
            }
            Animate.viewSlideOutRightCallback(profile_selection_container, () -> {
                if (quickMode) {
                    // In quick mode, finish routing
                    mapInstance.getMainThreadHandler().post(this::finishRouting);
                } else {
                    // In normal mode, just hide selection
                    mapInstance.getMainThreadHandler().post(this::hideRoutingProfileSelection);
                }
            });
        }), save_profile_button));

        // Road profile selection
        road_profile_selection = inflatedView.findViewById(R.id.road_profile_selection);
        road_profile_selection.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                // A part edit is refused with a toast while a calculation runs, so a second
                // recalculation cannot start on top of it.
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        activeSelectionTop = 1;
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    profileSelectionTop = 1;
                    setRoutingProfile();
                }
            });
        }, road_profile_selection));

        // Fun Road profile selection
        road_fun_profile_selection = inflatedView.findViewById(R.id.road_fun_profile_selection);
        road_fun_profile_selection.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        activeSelectionTop = 2;
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    profileSelectionTop = 2;
                    setRoutingProfile();
                }
            });
        }, road_fun_profile_selection));

        // Off-Road profile selection
        offroad_profile_selection = inflatedView.findViewById(R.id.offroad_profile_selection);
        offroad_profile_selection.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        activeSelectionTop = 3;
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    profileSelectionTop = 3;
                    setRoutingProfile();
                }
            });
        }, offroad_profile_selection));

        // Profile options
        profile_option1 = inflatedView.findViewById(R.id.profile_option1);
        profile_option1.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        // The meaning of option1 depends on the tile. ROAD and FUN toggle tolls,
                        // while OFF-ROAD sets mode 1. Any other value leaves the state alone but
                        // still triggers the update.
                        if (activeSelectionTop == 1 || activeSelectionTop == 2) {
                            // ROAD or FUN: toggle avoid tolls
                            activeSelectionAvoidTolls = !activeSelectionAvoidTolls;
                        } else if (activeSelectionTop == 3) {
                            // Off-road: mode 1
                            activeSelectionOffMode = 1;
                        }
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Unlike the part branch, the global branch calls setRoutingProfile only when
                    // profileSelectionTop is 1 to 3.
                    if (profileSelectionTop == 1 || profileSelectionTop == 2) {
                        // ROAD or FUN: toggle avoid tolls
                        avoidTolls = !avoidTolls;
                        setRoutingProfile();
                    } else if (profileSelectionTop == 3) {
                        // Off-road: mode 1
                        offMode = 1;
                        setRoutingProfile();
                    }
                }
            });
        }, profile_option1));

        profile_option2 = inflatedView.findViewById(R.id.profile_option2);
        profile_option2.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        if (activeSelectionTop == 1 || activeSelectionTop == 2) {
                            // ROAD or FUN: toggle no motorways
                            activeSelectionAvoidMotorways = !activeSelectionAvoidMotorways;
                        } else if (activeSelectionTop == 3) {
                            // Off-road: mode 2
                            activeSelectionOffMode = 2;
                        }
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (profileSelectionTop == 1 || profileSelectionTop == 2) {
                        // ROAD or FUN: toggle no motorways
                        avoidMotorways = !avoidMotorways;
                        setRoutingProfile();
                    } else if (profileSelectionTop == 3) {
                        // Off-road: mode 2
                        offMode = 2;
                        setRoutingProfile();
                    }
                }
            });
        }, profile_option2));

        // Third option: off-road only
        profile_option3 = inflatedView.findViewById(R.id.profile_option3);
        profile_option3.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            mapInstance.getMainThreadHandler().post(() -> {
                if (selectedPart != null) {
                    // Update the selected part's profile
                    if (!isCalculating) {
                        // Option 3 only has a meaning for OFF-ROAD. On a non-off-road part the
                        // update still runs with the state unchanged.
                        if (activeSelectionTop == 3) {
                            // Off-road: mode 3
                            activeSelectionOffMode = 3;
                        }
                        updateActiveSectionProfile();
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For ROAD or FUN without a selected part, clicking option 3 does nothing at
                    // all.
                    if (profileSelectionTop == 3) {
                        // Off-road: mode 3
                        offMode = 3;
                        setRoutingProfile();
                    }
                }
            });
        }, profile_option3));

        // Label TextViews
        profile_option1_label = inflatedView.findViewById(R.id.profile_option1_label);
        profile_option2_label = inflatedView.findViewById(R.id.profile_option2_label);

        // Profile settings button
        profile_settings_button = inflatedView.findViewById(R.id.profile_settings_button);
        profile_settings_menu_overlay = inflatedView.findViewById(R.id.profile_settings_menu_overlay);
        profile_settings_special_button = inflatedView.findViewById(R.id.profile_settings_special_button);
        profile_settings_road_tuning_button = inflatedView.findViewById(R.id.profile_settings_road_tuning_button);
        profile_special_overlay = inflatedView.findViewById(R.id.profile_special_overlay);
        profile_road_tuning_overlay = inflatedView.findViewById(R.id.profile_road_tuning_overlay);

        // Profile special switches
        profile_special_consider_town = inflatedView.findViewById(R.id.profile_special_consider_town);
        profile_special_consider_forest = inflatedView.findViewById(R.id.profile_special_consider_forest);
        profile_special_consider_river = inflatedView.findViewById(R.id.profile_special_consider_river);
        profile_special_consider_noise = inflatedView.findViewById(R.id.profile_special_consider_noise);
        profile_special_consider_traffic = inflatedView.findViewById(R.id.profile_special_consider_traffic);

        // Profile road tuning switches
        profile_road_tuning_avoid_primary = inflatedView.findViewById(R.id.profile_road_tuning_avoid_primary);
        profile_road_tuning_avoid_secondary = inflatedView.findViewById(R.id.profile_road_tuning_avoid_secondary);
        profile_road_tuning_avoid_tertiary = inflatedView.findViewById(R.id.profile_road_tuning_avoid_tertiary);
        profile_road_tuning_avoid_urban = inflatedView.findViewById(R.id.profile_road_tuning_avoid_urban);

        // Load profile settings
        loadProfileSettings();

        // Initialize switch states from loaded values
        if (profile_special_consider_town != null) {
            profile_special_consider_town.setChecked(profileConsiderTown);
            profile_special_consider_forest.setChecked(profileConsiderForest);
            profile_special_consider_river.setChecked(profileConsiderRiver);
            profile_special_consider_noise.setChecked(profileConsiderNoise);
            profile_special_consider_traffic.setChecked(profileConsiderTraffic);
        }

        if (profile_road_tuning_avoid_primary != null) {
            profile_road_tuning_avoid_primary.setChecked(profileAvoidPrimary);
            profile_road_tuning_avoid_secondary.setChecked(profileAvoidSecondary);
            profile_road_tuning_avoid_tertiary.setChecked(profileAvoidTertiary);
            profile_road_tuning_avoid_urban.setChecked(profileAvoidUrban);
        }

        // This runs after the saved values are loaded and pushed to the switches, so the panel
        // first shows the stored profile rather than the field defaults.
        setRoutingProfile();

        if (profile_settings_button != null) {
            profile_settings_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::showProfileSettingsMenu), profile_settings_button));
        }

        if (profile_settings_menu_overlay != null) {
            // Tapping the overlay background dismisses the menu at once, with no press animation
            // and no handler post.
            profile_settings_menu_overlay.setOnClickListener(v -> hideProfileSettingsMenu());
        }

        if (profile_settings_special_button != null) {
            profile_settings_special_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                hideProfileSettingsMenu();
                showProfileSpecialOverlay();
            }), profile_settings_special_button));
        }

        if (profile_settings_road_tuning_button != null) {
            profile_settings_road_tuning_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                hideProfileSettingsMenu();
                showProfileRoadTuningOverlay();
            }), profile_settings_road_tuning_button));
        }

        if (profile_special_overlay != null) {
            profile_special_overlay.setOnClickListener(v -> hideProfileSpecialOverlay());
        }

        if (profile_road_tuning_overlay != null) {
            profile_road_tuning_overlay.setOnClickListener(v -> hideProfileRoadTuningOverlay());
        }
    }

    /**
     * quick_mode_full_router_button and quick_mode_abort_button are not looked up here. They must
     * already be assigned before this is called.
     */
    private void initFinishAndQuickMode() {
        // Finish button
        right_panel_button_finish = inflatedView.findViewById(R.id.right_panel_button_finish);
        right_panel_button_finish.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::finishRouting), right_panel_button_finish));

        // Full Router button
        quick_mode_full_router_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::cancelQuickMode), quick_mode_full_router_button));

        // Abort button
        quick_mode_abort_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::close), quick_mode_abort_button));
    }

    /**
     * Keys act on the panel only while profile_selection_container is VISIBLE. In that case any
     * key not handled by the switch is swallowed. Outside the panel only button_2 does anything,
     * and it closes.
     */
    public void doControllerAction(RemoteControllerKeys.controllerKeyTypes key) {
        // Handle profile selection panel navigation
        if (profile_selection_container != null && profile_selection_container.getVisibility() == View.VISIBLE) {
            if (!controllerActive) {
                // First press — just activate visual focus
                controllerActive = true;
                controllerOnCancel = false;
                updateControllerFocus();
                return;
            }

            switch (key) {
                case up:
                    if (!controllerOnCancel) moveFocus(-1);
                    return;
                case down:
                    if (!controllerOnCancel) moveFocus(1);
                    return;
                // Left and right switch between the panel and the abort button, but only in quick
                // mode. Otherwise they are consumed with no effect.
                case left:
                case right:
                    if (quickMode && quick_mode_abort_button != null) {
                        controllerOnCancel = !controllerOnCancel;
                        updateControllerFocus();
                    }
                    return;
                case button_1:
                    if (controllerOnCancel) {
                        // Focus is cleared before the abort click, so no element keeps the focus
                        // background after the panel goes away.
                        clearControllerFocus();
                        if (quick_mode_abort_button != null) quick_mode_abort_button.callOnClick();
                        return;
                    }
                    activateFocusedElement();
                    return;
                case button_2:
                    // button_2 always leaves controller mode. It aborts quick mode, or closes
                    // otherwise.
                    clearControllerFocus();
                    if (quickMode && quick_mode_abort_button != null) {
                        quick_mode_abort_button.callOnClick();
                    } else {
                        close();
                    }
                    return;
            }
        } else if (key == RemoteControllerKeys.controllerKeyTypes.button_2) {
            close();
            return;
        }
    }

    private void moveFocus(int direction) {
        // This must equal the highest index handled by getFocusableElement and the 0..6 loops in
        // the focus painters.
        int maxIndex = 6; // 0-2: main profiles, 3-5: sub-options, 6: save button
        int newIndex = controllerFocusIndex;

        // Elements that are not VISIBLE are skipped, for example moving down from 4 with
        // profile_option3 hidden lands on 6. Eight steps is more than the seven slots, so the loop
        // always stops at an edge first.
        for (int i = 0; i < 8; i++) {
            newIndex += direction;
            // There is no wrap-around. At either end, or with nothing visible in that direction,
            // the focus stays where it was.
            if (newIndex < 0 || newIndex > maxIndex) return;

            View el = getFocusableElement(newIndex);
            if (el != null && el.getVisibility() == View.VISIBLE) {
                controllerFocusIndex = newIndex;
                updateControllerFocus();
                return;
            }
        }
    }

    private void activateFocusedElement() {
        View el = getFocusableElement(controllerFocusIndex);
        if (el != null) {
            // The click listener posts its work to the main handler, so colors and visibility
            // change after this call returns. That is why the focus is repainted with a delay.
            el.callOnClick();
            // Re-apply focus after the click handler has updated colors/visibility
            mapInstance.getMainThreadHandler().postDelayed(this::updateControllerFocus, 200);
        }
    }

    /**
     * This is the single index-to-view map for controller focus. Reordering it changes both the up
     * and down order and which background getDefaultBackground paints.
     */
    private View getFocusableElement(int index) {
        switch (index) {
            case 0: return road_profile_selection;
            case 1: return road_fun_profile_selection;
            case 2: return offroad_profile_selection;
            case 3: return profile_option1;
            case 4: return profile_option2;
            case 5: return profile_option3;
            case 6: return save_profile_button;
            default: return null;
        }
    }

    /**
     * Get the default background drawable for a profile panel based on current selection state
     */
    private int getDefaultBackground(int index) {
        // With a selected part, use active selection state; otherwise use profile defaults
        int effProfile = selectedPart != null ? activeSelectionTop : profileSelectionTop;
        boolean effAvoidTolls = selectedPart != null ? activeSelectionAvoidTolls : avoidTolls;
        boolean effAvoidMotorways = selectedPart != null ? activeSelectionAvoidMotorways : avoidMotorways;
        int effOffMode = selectedPart != null ? activeSelectionOffMode : offMode;

        switch (index) {
            case 0: // road_profile_selection
                return effProfile == 1 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 1: // road_fun_profile_selection
                return effProfile == 2 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 2: // offroad_profile_selection
                return effProfile == 3 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 3: // profile_option1
                // The option tiles show off-road mode selection when OFF-ROAD is active, and the
                // toll or motorway toggles otherwise.
                if (effProfile == 3) return effOffMode == 1 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
                else return effAvoidTolls ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 4: // profile_option2
                if (effProfile == 3) return effOffMode == 2 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
                else return effAvoidMotorways ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
            case 5: // profile_option3
                // Outside OFF-ROAD, option 3 never shows as selected.
                if (effProfile == 3) return effOffMode == 3 ? R.drawable.global_box_fill_accent : R.drawable.global_box_contour_thin_accent_darker;
                else return R.drawable.global_box_contour_thin_accent_darker;
            case 6: // save_profile_button
                return R.drawable.global_button_round_fill_gradient_dark;
            default: return R.drawable.global_box_contour_thin_accent_darker;
        }
    }

    /**
     * This is a no-op until a controller key has activated focus, so touch users never see the
     * focus background. While on cancel, no panel element is highlighted.
     */
    private void updateControllerFocus() {
        if (!controllerActive) return;
        for (int i = 0; i <= 6; i++) {
            View el = getFocusableElement(i);
            if (el != null) {
                if (i == controllerFocusIndex && !controllerOnCancel) {
                    el.setBackgroundResource(R.drawable.global_button_round_fill_dark);
                } else {
                    el.setBackgroundResource(getDefaultBackground(i));
                }
            }
        }
        // Apply focus to quick mode abort button
        if (quickMode && quick_mode_abort_button != null) {
            if (controllerOnCancel) {
                quick_mode_abort_button.setBackgroundResource(R.drawable.global_button_round_fill_dark);
            } else {
                quick_mode_abort_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_dark);
            }
        }
    }

    /**
     * This repaints every element with its selection background, and the abort button too in quick
     * mode. controllerFocusIndex is kept, so reactivating resumes at the same spot.
     */
    private void clearControllerFocus() {
        controllerActive = false;
        controllerOnCancel = false;
        for (int i = 0; i <= 6; i++) {
            View el = getFocusableElement(i);
            if (el != null) {
                el.setBackgroundResource(getDefaultBackground(i));
            }
        }
        if (quickMode && quick_mode_abort_button != null) {
            quick_mode_abort_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_dark);
        }
    }

    /**
     * The next controller press starts on the active profile tile, for example OFF-ROAD (3) gives
     * index 2. Math.max keeps a value of 0 or below at index 0. Nothing is repainted here.
     */
    public void resetControllerSelection() {
        controllerActive = false;
        controllerOnCancel = false;
        int profile = (selectedPart != null) ? activeSelectionTop : profileSelectionTop;
        controllerFocusIndex = Math.max(0, profile - 1);
    }
}
