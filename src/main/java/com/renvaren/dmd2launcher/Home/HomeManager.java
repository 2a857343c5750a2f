/*
 * Runs the home screen: five widget slots (left, right, center top, center bottom, bottom), a
 * screen-lock toggle, a map card and remote-controller navigation. Left and right panels cycle
 * through positions 1 to 3 by swipe, tap or key; the position is saved in HomePreferences, and
 * loadWidgetByPosition removes the old Widget and builds one from the stored type. Work is handed
 * to ModulesController runners, and view changes are posted through its main-thread handler.
 * getInView loads the slots, onResume and onPause toggle them, unloadView and destroyView tear
 * down, and onKeyPress routes controller functions through shared focus fields.
 */
package com.renvaren.dmd2launcher.Home;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvaren.dmd2launcher.Home.WidgetPickerDialog.WidgetDialogInterface;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Information;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.Utils.Swipe.ViewSwipeDetector;

import java.util.List;

/**
 * Holds no widget until getInView or a panel change asks for one. Each Loaded* field stays null
 * until its lazy getter builds it, and a null field is how the rest of the class tells that a slot
 * was never filled or has been torn down.
 */
public class HomeManager {
    /**
     * Flipped only by lockScreen and cleared by destroyView; true while the lock bar is shown and
     * the settings icon is hidden.
     */
    private boolean screenIsLocked = false;
    /**
     * Guards onResume and onPause so repeated calls do nothing: onResume acts only when this is
     * false, onPause only when it is true. unloadView pauses widgets without changing it.
     */
    private boolean isResumed = false;
    /**
     * True once hideBottomSlot has run. showBottomSlot restores weights only while it is true, so
     * each of the two acts at most once per change of state. On ultra-wide landscape
     * showBottomSlot sets it true without touching the layout.
     */
    private boolean bottomSlotHidden = false;

    /**
     * Which side panel remote-controller keys currently target. Set by checkLeftWidgetFocus and
     * checkRightWidgetFocus, reset to none by exitLockMode and destroyView, and read after each
     * panel change to decide whether the enter icon must be refreshed.
     */
    private controllerFocus activeControllerFocus = controllerFocus.none;
    /**
     * True while controller keys go straight to the focused panel's widget instead of being
     * handled here. Set by the "Enter / Select Widget" key and cleared by exitLockMode,
     * exitWidgetFocus and destroyView.
     */
    boolean controllerLockedToWidget=false;

    /**
     * Fetched from the context's audio service the first time a volume or media key needs it, and
     * dropped by destroyView so it is fetched again on next use.
     */
    private AudioManager audioManager;

    /**
     * Source of every view, preference, handler and runner this class uses; most view fields below
     * are looked up once from its main view root in the constructor.
     */
    private final ModulesController modulesController;
    private final CardView leftWidgetsCardView;
    private final CardView rightWidgetsCardView;
    private final ConstraintLayout bottomWidgetsView;
    /**
     * Taken from getMapViewContainer and cast to CardView. It is set INVISIBLE whenever the left
     * panel is loaded, resized by mapAdjustment and detached from its parent in destroyView.
     */
    private final CardView mapCardView;
    private final ConstraintLayout centerBottomWidgetsView;
    private final ConstraintLayout centerTopWidgetsView;
    private final AppCompatImageView main_settings_icon;
    private final AppCompatImageView main_lock_icon;
    private final AppCompatImageView main_lock_icon2;
    /**
     * Bar shown while the screen is locked; lockScreen checks it for null and does nothing at all
     * when the layout lacks it.
     */
    private final ConstraintLayout dmd_top_bar_screen_lock;
    private final AppCompatTextView leftWidgetTitle;
    private final AppCompatTextView rightWidgetTitle;
    /**
     * Tappable title areas. Their tag holds the background drawable id last applied, so focus
     * changes only post a background change when the id differs.
     */
    private final ConstraintLayout left_title_background;
    private final ConstraintLayout right_title_background;
    /**
     * Show the enter-key drawable when that panel has focus and its widget has controller actions,
     * the minus-key drawable while controls are locked into the widget, and are made INVISIBLE
     * when focus leaves.
     */
    private final AppCompatImageView rightWidgetTitleEnterIcon;
    private final AppCompatImageView leftWidgetTitleEnterIcon;
    /**
     * Show which of the three positions a panel is on; the two position-indicator setters pick the
     * image and store its drawable id in the tag.
     */
    private final AppCompatImageView panel_right_position_indicator;
    private final AppCompatImageView panel_left_position_indicator;
    private final AppCompatImageView leftWidgetLeftArrow;
    private final AppCompatImageView leftWidgetRightArrow;
    private final AppCompatImageView rightWidgetUpArrow;
    private final AppCompatImageView rightWidgetDownArrow;
    /**
     * Clickable boxes around the right panel arrows: the up box moves to the next position and the
     * down box to the previous one.
     */
    private final ConstraintLayout rightWidgetUpArrowBox;
    private final ConstraintLayout rightWidgetDownArrowBox;

    /**
     * Built on first use by getWidgetPreferences; holds each slot's widget type and the saved left
     * and right positions.
     */
    private HomePreferences widgetPreferences;
    /**
     * Cached by getWidgetList on its first call and reused afterwards.
     */
    private List<WidgetData> widgetList;

    /**
     * One live widget per slot, or null when none is built. The lazy getters create a widget when
     * the field is null, so code that must not create one checks the field before calling the
     * getter.
     */
    private Widget LoadedLeftWidget;
    private Widget LoadedRightWidget;
    private Widget LoadedCenterTopWidget;
    private Widget LoadedCenterBottomWidget;
    private Widget LoadedBottomWidget;


    /**
     * Target of remote-controller focus; none means neither side panel is selected and both title
     * backgrounds show the unselected drawable.
     */
    private enum controllerFocus{
        none,
        leftWidget,
        rightWidget
    }



    /**
     * Looks up every view, wires swipe, tap and long-press handlers, and draws both panel
     * indicators from the saved positions. No widget is created here; getInView does that later.
     */
    public HomeManager(ModulesController modulesController){
        this.modulesController = modulesController;
        // Each id is resolved once here; the final fields keep these references for the life of
        // this object.
        leftWidgetsCardView =modulesController.getMainViewRoot().findViewById(R.id.left_widget_container);
        rightWidgetsCardView =modulesController.getMainViewRoot().findViewById(R.id.right_widget_container);
        bottomWidgetsView =modulesController.getMainViewRoot().findViewById(R.id.bottom);
        mapCardView =(CardView) modulesController.getMapViewContainer();
        centerBottomWidgetsView =modulesController.getMainViewRoot().findViewById(R.id.center_bottom);
        centerTopWidgetsView =modulesController.getMainViewRoot().findViewById(R.id.center_top);
        main_settings_icon =modulesController.getMainViewRoot().findViewById(R.id.main_settings_icon);
        main_lock_icon =modulesController.getMainViewRoot().findViewById(R.id.main_lock_icon);
        main_lock_icon2 =modulesController.getMainViewRoot().findViewById(R.id.main_lock_icon2);
        dmd_top_bar_screen_lock =modulesController.getMainViewRoot().findViewById(R.id.screen_lock);
        leftWidgetTitle =modulesController.getMainViewRoot().findViewById(R.id.left_title);
        rightWidgetTitle =modulesController.getMainViewRoot().findViewById(R.id.right_title);
        left_title_background =modulesController.getMainViewRoot().findViewById(R.id.left_top_center);
        right_title_background =modulesController.getMainViewRoot().findViewById(R.id.right_top_center);
        rightWidgetTitleEnterIcon =modulesController.getMainViewRoot().findViewById(R.id.right_title_enter_icon);
        leftWidgetTitleEnterIcon =modulesController.getMainViewRoot().findViewById(R.id.left_title_enter_icon);
        panel_right_position_indicator =modulesController.getMainViewRoot().findViewById(R.id.panel_right_position_indicator);
        panel_left_position_indicator =modulesController.getMainViewRoot().findViewById(R.id.panel_left_position_indicator);
        leftWidgetLeftArrow =modulesController.getMainViewRoot().findViewById(R.id.left_arrow_button);
        leftWidgetRightArrow =modulesController.getMainViewRoot().findViewById(R.id.right_arrow_button);
        rightWidgetUpArrow =modulesController.getMainViewRoot().findViewById(R.id.right_pannel_left_arrow_button);
        rightWidgetDownArrow =modulesController.getMainViewRoot().findViewById(R.id.right_panel_right_arrow_button);
        rightWidgetUpArrowBox =modulesController.getMainViewRoot().findViewById(R.id.right_bottom_left);
        rightWidgetDownArrowBox =modulesController.getMainViewRoot().findViewById(R.id.right_bottom_right);

        // These two strips are only needed for their click listeners, so they stay local.
        ConstraintLayout leftTopLeftLayout = modulesController.getMainViewRoot().findViewById(R.id.left_top_left);
        ConstraintLayout leftTopRightLayout =modulesController.getMainViewRoot().findViewById(R.id.left_top_right);

        // Swipes on the right panel: left-to-right goes to the previous position and right-to-left
        // to the next, both taking the horizontal slide path (swipe=true).
        new ViewSwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.right)).setOnSwipeListener((v, type) -> {
            if (type== ViewSwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousRightWidget(true);
            } else if (type==ViewSwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
                NextRightWidget(true);
            }
        });
        // Left panel body uses the same mapping: left-to-right to previous, right-to-left to next.
        new ViewSwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.left)).setOnSwipeListener((v, type) -> {
            if (type== ViewSwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousLeftWidget(true);
            } else if (type==ViewSwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
                NextLeftWidget(true);
            }
        });

        // The left panel's top strip takes the same swipes as the left panel body, so swiping over
        // the title also changes widgets.
        new ViewSwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.left_top)).setOnSwipeListener((v, type) -> {
            if (type==ViewSwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousLeftWidget(true);
            } else if (type==ViewSwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
                NextLeftWidget(true);
            }
        });


        // Tapping the left title advances that panel to its next position, but only if a widget is
        // already loaded there; the press callback posts back through the main-thread handler
        // before checking.
        left_title_background.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            if (LoadedLeftWidget!=null){
                NextLeftWidget(false);
            }
        }),left_title_background));
        // Same rule for the right title: a tap advances the right panel only when a right widget
        // exists.
        right_title_background.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            if (LoadedRightWidget!=null){
                NextRightWidget(false);
            }
        }),right_title_background));

        // Arrow boxes take the non-swipe path (swipe=false), which adds a press effect on the
        // arrow and, for the right panel, a vertical slide.
        rightWidgetUpArrowBox.setOnClickListener(v -> NextRightWidget(false));
        rightWidgetDownArrowBox.setOnClickListener(v -> PreviousRightWidget(false));
        // Left strips map left to previous and right to next, matching the swipe directions above.
        leftTopLeftLayout.setOnClickListener(v -> PreviousLeftWidget(false));
        leftTopRightLayout.setOnClickListener(v -> NextLeftWidget(false));


        // The settings icon opens HomeSettings through showMainSettingsScreen once the press
        // callback posts back.
        main_settings_icon.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::showMainSettingsScreen),main_settings_icon));

        // Either lock icon may be absent from the layout in use, hence the null checks. The first
        // icon locks on a plain tap.
        if (main_lock_icon!=null) {
            main_lock_icon.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::lockScreen), main_lock_icon));
        }
        if (main_lock_icon2!=null) {
            // The second lock icon needs a long press: a short tap only shows a toast, and the
            // long-click handler returns true so the long press is consumed rather than also
            // counted as a click.
            main_lock_icon2.setOnClickListener(v -> Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.map_lock_button_long_press_unlock), Toast.LENGTH_LONG).show());
            main_lock_icon2.setOnLongClickListener(v -> {Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::lockScreen), main_lock_icon2);return true;});
        }

        // Positions come straight from preferences; the indicators are drawn before any widget
        // exists so the arrows show the right enabled or disabled image from the start.
        setLeftPanelPositionIndicator(getWidgetPreferences().getLeftWidgetPosition());
        setRightPanelPositionIndicator(getWidgetPreferences().getRightWidgetPosition());

        // When Information.isDMD2Device is true both lock icons are hidden here, and lockScreen
        // keeps them GONE in either lock state.
        if (Information.isDMD2Device(modulesController.getContext())){
            if (main_lock_icon!=null) {
                main_lock_icon.setVisibility(View.GONE);
            }
            if (main_lock_icon2!=null) {
                main_lock_icon2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the HomePreferences wrapper on first call and reuses it afterwards; every position
     * and type read in this class goes through here.
     */
    public HomePreferences getWidgetPreferences(){
        if (widgetPreferences==null){
            widgetPreferences=new HomePreferences(modulesController.getPreferencesHelper());
        }
        return widgetPreferences;
    }

    /**
     * Returns the cached widget list, loading it from WidgetData on the first call only; later
     * calls never reload it.
     */
    public List<WidgetData> getWidgetList(){
        if (widgetList==null){
            widgetList= WidgetData.getWidgetList(modulesController);
        }
        return widgetList;
    }

    /**
     * Toggles the lock state: each call flips screenIsLocked and applies the matching layout.
     * Locking shows the lock bar, hides the settings icon and bottom menu and, in landscape,
     * lowers the top rows' vertical weight; unlocking reverses each step. Runs through
     * runMultiThread, and each visibility is compared before posting so an unchanged view gets no
     * posted task.
     */
    private void lockScreen(){
        modulesController.runMultiThread(() -> {
            if (dmd_top_bar_screen_lock!=null) {
                // Branch taken when the screen is currently locked, so this is the unlock path.
                if (screenIsLocked) {
                    screenIsLocked=false;
                    if (dmd_top_bar_screen_lock.getVisibility()!=View.GONE) {
                        modulesController.getMainThreadHandler().post(() -> dmd_top_bar_screen_lock.setVisibility(View.GONE));
                    }
                    // In landscape only, the left_top and right_top weights return to 9 on tablets
                    // and 10 otherwise, the same values showBottomSlot uses, undoing the 8 and 9
                    // set when locking. Portrait layouts keep their weights in both states.
                    if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {
                            modulesController.getMainThreadHandler().post(() -> {
                                // Clones the current main_view constraints so only the left_top
                                // weight changes and every other constraint is kept when the set
                                // is applied back.
                                ConstraintSet MainConstraint2 = new ConstraintSet();
                                MainConstraint2.clone((ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.main_view));
                                MainConstraint2.setVerticalWeight(R.id.left_top, 9);
                                MainConstraint2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));


                                ConstraintSet RightConstraint2 = new ConstraintSet();
                                RightConstraint2.clone((ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.right));
                                RightConstraint2.setVerticalWeight(R.id.right_top, 9);
                                RightConstraint2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                            });
                        } else {
                            modulesController.getMainThreadHandler().post(() -> {
                                ConstraintSet MainConstraint2 = new ConstraintSet();
                                MainConstraint2.clone((ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.main_view));
                                MainConstraint2.setVerticalWeight(R.id.left_top, 10);
                                MainConstraint2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));


                                ConstraintSet RightConstraint2 = new ConstraintSet();
                                RightConstraint2.clone((ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.right));
                                RightConstraint2.setVerticalWeight(R.id.right_top, 10);
                                RightConstraint2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                            });
                        }
                    }
                    if (main_settings_icon.getVisibility() != View.VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> main_settings_icon.setVisibility(View.VISIBLE));
                    }
                    // On DMD2 devices both lock icons are forced GONE; elsewhere only the first
                    // lock icon is made visible again and the second is left as it was.
                    if (Information.isDMD2Device(modulesController.getContext())){
                        if (main_lock_icon!=null&&main_lock_icon.getVisibility() != View.GONE) {
                            modulesController.getMainThreadHandler().post(() -> main_lock_icon.setVisibility(View.GONE));
                        }
                        if (main_lock_icon2!=null&&main_lock_icon2.getVisibility() != View.GONE) {
                            modulesController.getMainThreadHandler().post(() -> main_lock_icon2.setVisibility(View.GONE));
                        }
                    } else if (main_lock_icon!=null&&main_lock_icon.getVisibility() != View.VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> main_lock_icon.setVisibility(View.VISIBLE));
                    }
                    // The bottom menu comes back only when the map's trip planner is not active;
                    // while it is, the menu stays hidden after unlock.
                    if (!modulesController.getMap().isTripPlannerActive()) {
                        modulesController.getMenu().setBottomMenuVisibile(true);
                    }
                    // Status bar visibility follows the lock only when the hide-on-lock preference
                    // is set; the action strings are passed to the view model as they stand.
                    if(modulesController.getPreferencesHelper().getHideTopStatusBarOnLock()) {
                        modulesController.getViewModel().doAction("Show_Status_Bar");
                    }
                } else {
                    // Lock path. The flag flips before any of the posted view changes below run.
                    screenIsLocked=true;
                    if (dmd_top_bar_screen_lock.getVisibility() != View.VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> dmd_top_bar_screen_lock.setVisibility(View.VISIBLE));
                    }
                    // Locked weights in landscape are 8 on tablets and 9 otherwise, matching what
                    // hideBottomSlot applies, so each top row loses one unit compared with the
                    // unlocked state.
                    if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {
                            modulesController.getMainThreadHandler().post(() -> {
                                ConstraintSet MainConstraint2 = new ConstraintSet();
                                MainConstraint2.clone((ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.main_view));
                                MainConstraint2.setVerticalWeight(R.id.left_top, 8);
                                MainConstraint2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));


                                ConstraintSet RightConstraint2 = new ConstraintSet();
                                RightConstraint2.clone((ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.right));
                                RightConstraint2.setVerticalWeight(R.id.right_top, 8);
                                RightConstraint2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                            });
                        } else {
                            modulesController.getMainThreadHandler().post(() -> {
                                ConstraintSet MainConstraint2 = new ConstraintSet();
                                MainConstraint2.clone((ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.main_view));
                                MainConstraint2.setVerticalWeight(R.id.left_top, 9);
                                MainConstraint2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));


                                ConstraintSet RightConstraint2 = new ConstraintSet();
                                RightConstraint2.clone((ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.right));
                                RightConstraint2.setVerticalWeight(R.id.right_top, 9);
                                RightConstraint2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                            });
                        }
                    }
                    // The settings icon becomes INVISIBLE rather than GONE, so it keeps its space
                    // in the layout while locked.
                    if (main_settings_icon.getVisibility() != View.INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> main_settings_icon.setVisibility(View.INVISIBLE));
                    }
                    if (Information.isDMD2Device(modulesController.getContext())){
                        if (main_lock_icon!=null&&main_lock_icon.getVisibility() != View.GONE) {
                            modulesController.getMainThreadHandler().post(() -> main_lock_icon.setVisibility(View.GONE));
                        }
                        if (main_lock_icon2!=null&&main_lock_icon2.getVisibility() != View.GONE) {
                            modulesController.getMainThreadHandler().post(() -> main_lock_icon2.setVisibility(View.GONE));
                        }
                    } else if (main_lock_icon!=null&&main_lock_icon.getVisibility() != View.INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> main_lock_icon.setVisibility(View.INVISIBLE));
                    }
                    // Unlike the unlock path, the bottom menu is hidden without checking the trip
                    // planner.
                    modulesController.getMenu().setBottomMenuVisibile(false);
                    if(modulesController.getPreferencesHelper().getHideTopStatusBarOnLock()) {
                        modulesController.getViewModel().doAction("Hide_Status_Bar");
                    }
                }
            }
        });
    }

    /**
     * Returns the loaded left widget's short name, or the literal "none" when no left widget
     * exists; it reads the field directly and never creates a widget.
     */
    public String getLeftWidgetName(){
        return LoadedLeftWidget==null?"none":LoadedLeftWidget.getWidgetShortName();
    }

    /**
     * Builds the left widget on demand from the stored type at the saved left position, attaching
     * it to the left card. Calling this while the field is null creates a widget as a side effect.
     */
    private Widget getLoadedLeftWidget(){
        if (LoadedLeftWidget==null){
            // The type is read for the saved position, so the widget always matches whatever
            // position preferences hold at the moment it is built.
            LoadedLeftWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getLeftWidgetType(getWidgetPreferences().getLeftWidgetPosition()), WidgetData.WidgetPanels.left_panel,getWidgetPreferences().getLeftWidgetPosition(),leftWidgetsCardView);
        }
        return LoadedLeftWidget;
    }

    /**
     * Same as the left getter, using the right position and the right card as container.
     */
    private Widget getLoadedRightWidget(){
        if (LoadedRightWidget==null){
            LoadedRightWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getRightWidgetType(getWidgetPreferences().getRightWidgetPosition()), WidgetData.WidgetPanels.right_panel,getWidgetPreferences().getRightWidgetPosition(),rightWidgetsCardView);
        }
        return LoadedRightWidget;
    }

    /**
     * Center slots have no positions, so 0 is passed; the type comes from a single preference per
     * slot.
     */
    private Widget getLoadedCenterTopWidget(){
        if (LoadedCenterTopWidget==null){
            LoadedCenterTopWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getCenterTopWidgetType(), WidgetData.WidgetPanels.center_top,0,centerTopWidgetsView);
        }
        return LoadedCenterTopWidget;
    }

    private Widget getLoadedCenterBottomWidget(){
        if (LoadedCenterBottomWidget==null){
            LoadedCenterBottomWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getCenterBottomWidgetType(), WidgetData.WidgetPanels.center_bottom,0,centerBottomWidgetsView);
        }
        return LoadedCenterBottomWidget;
    }

    /**
     * When the stored bottom type is anything but empty, a request to show the bottom slot is
     * posted before the widget is built, so a non-empty bottom widget reopens the slot.
     */
    private Widget getLoadedBottomWidget(){
        if (LoadedBottomWidget==null){

            if (getWidgetPreferences().getBottomWidgetType()!= WidgetData.WidgetType.empty){
                modulesController.getMainThreadHandler().post(modulesController::requestHomeShowBottomSlot);
            }

            LoadedBottomWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getBottomWidgetType(), WidgetData.WidgetPanels.bottom,0,bottomWidgetsView);
        }
        return LoadedBottomWidget;
    }

    /**
     * Moves the right panel to the next of three positions, wrapping 3 to 1. The new position
     * comes from preferences, not from the loaded widget; an exit animation runs and its callback
     * posts loadWidgetByPosition and the entry animation. A swipe slides out left and in from the
     * right; a button press animates the up box, then slides up.
     */
    private void NextRightWidget(boolean swipe){
        modulesController.runSingleThread(() -> {
            if (rightWidgetsCardView!=null) {
                int tmpPosition=getWidgetPreferences().getRightWidgetPosition();
                // Example: saved position 3 becomes 4, which exceeds the bound and wraps to 1;
                // position 1 simply becomes 2.
                tmpPosition++;
                if (tmpPosition>3){
                    tmpPosition=1;
                }
                // Copied into an effectively final local so the lambdas below can capture it.
                int finalTmpPosition = tmpPosition;

                if (swipe){
                    // Swipe path: the new widget loads only once the slide-out callback fires, so
                    // the swap happens after the exit animation's callback rather than before it.
                    modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutLeftCallback(rightWidgetsCardView,() -> modulesController.getMainThreadHandler().post(() -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, finalTmpPosition);
                        Animate.viewSlideInRight2(rightWidgetsCardView);
                        // After the swap, a focused right panel has its enter icon refreshed for
                        // the new widget: shown with the enter drawable if it has controller
                        // actions, otherwise hidden. Without this the icon would still describe
                        // the previous widget.
                        if (activeControllerFocus==controllerFocus.rightWidget){
                            if (LoadedRightWidget!=null&&getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            } else {
                                rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    })));
                } else {
                    // Button path: the up-arrow box gets the press effect first; its callback
                    // starts the upward slide-out, whose callback loads the new widget and slides
                    // it in. Each stage is re-posted through the main-thread handler.
                    modulesController.getMainThreadHandler().post(() -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutUpCallback(rightWidgetsCardView, () -> modulesController.getMainThreadHandler().post(() -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, finalTmpPosition);
                        Animate.viewSlideInUp(rightWidgetsCardView);
                        if (activeControllerFocus==controllerFocus.rightWidget){
                            if (LoadedRightWidget!=null&&getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            } else {
                                rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }))), rightWidgetUpArrowBox));
                }
            }
        });
    }
    /**
     * Backwards version of NextRightWidget, wrapping 1 to 3: position 1 becomes 0, which is below
     * 1, so 3 is used. Swipes slide out right and in from the left.
     */
    private void PreviousRightWidget(boolean swipe){
        modulesController.runSingleThread(() -> {
            if (rightWidgetsCardView!=null) {
                int tmpPosition=getWidgetPreferences().getRightWidgetPosition();
                tmpPosition--;
                if (tmpPosition<1){
                    tmpPosition=3;
                }
                int finalTmpPosition = tmpPosition;


                if (swipe){
                    modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutRightCallback(rightWidgetsCardView,() -> modulesController.getMainThreadHandler().post(() -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, finalTmpPosition);
                        Animate.viewSlideInLeft2(rightWidgetsCardView);
                        if (activeControllerFocus==controllerFocus.rightWidget){
                            if (LoadedRightWidget!=null&&getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            } else {
                                rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    })));
                } else {
                    // Button path going back uses the down-arrow box and the downward slides.
                    modulesController.getMainThreadHandler().post(() -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutDownCallback(rightWidgetsCardView, () -> modulesController.getMainThreadHandler().post(() -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, finalTmpPosition);
                        Animate.viewSlideInDown(rightWidgetsCardView);
                        if (activeControllerFocus==controllerFocus.rightWidget){
                            if (LoadedRightWidget!=null&&getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            } else {
                                rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }))), rightWidgetDownArrowBox));
                }
            }
        });
    }

    /**
     * Left-panel counterpart of NextRightWidget, wrapping 3 to 1. Both the swipe and button paths
     * slide out to the left.
     */
    private void NextLeftWidget(boolean swipe){
        modulesController.runSingleThread(() -> {
            if (leftWidgetsCardView!=null) {
                int tmpPosition=getWidgetPreferences().getLeftWidgetPosition();
                tmpPosition++;
                if (tmpPosition>3){
                    tmpPosition=1;
                }
                int finalTmpPosition = tmpPosition;

                if (swipe){
                    modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutLeftCallback(leftWidgetsCardView,() -> modulesController.getMainThreadHandler().post(() -> {

                        loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, finalTmpPosition);
                        // No slide-in when the new position holds the map type, because
                        // loadWidgetByPosition has set the left card GONE in that case.
                        if (getWidgetPreferences().getLeftWidgetType(finalTmpPosition)!=WidgetData.WidgetType.map) {
                            Animate.viewSlideInRight2(leftWidgetsCardView);
                        }
                        if (activeControllerFocus==controllerFocus.leftWidget){
                            if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            } else {
                                leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    })));
                } else {
                    // The left button path animates the right arrow image rather than a box, then
                    // uses the same leftward slide as a swipe.
                    modulesController.getMainThreadHandler().post(() -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutLeftCallback(leftWidgetsCardView, () -> modulesController.getMainThreadHandler().post(() -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, finalTmpPosition);
                        if (getWidgetPreferences().getLeftWidgetType(finalTmpPosition)!=WidgetData.WidgetType.map) {
                            Animate.viewSlideInRight2(leftWidgetsCardView);
                        }
                        if (activeControllerFocus==controllerFocus.leftWidget){
                            if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            } else {
                                leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }))), leftWidgetRightArrow));
                }
            }
        });
    }

    /**
     * Backwards version for the left panel, wrapping 1 to 3; both paths slide out to the right
     * and, unless the new type is map, slide in from the left.
     */
    private void PreviousLeftWidget(boolean swipe){
        modulesController.runSingleThread(() -> {
            if (leftWidgetsCardView!=null) {
                int tmpPosition=getWidgetPreferences().getLeftWidgetPosition();
                tmpPosition--;
                if (tmpPosition<1){
                    tmpPosition=3;
                }
                int finalTmpPosition = tmpPosition;

                if (swipe){
                    modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutRightCallback(leftWidgetsCardView,() -> modulesController.getMainThreadHandler().post(() -> {

                        loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, finalTmpPosition);
                        if (getWidgetPreferences().getLeftWidgetType(finalTmpPosition)!=WidgetData.WidgetType.map) {
                            Animate.viewSlideInLeft2(leftWidgetsCardView);
                        }
                        if (activeControllerFocus==controllerFocus.leftWidget){
                            if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            } else {
                                leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    })));
                } else {
                    // This button path animates the left arrow image before the rightward slide.
                    modulesController.getMainThreadHandler().post(() -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutRightCallback(leftWidgetsCardView, () -> modulesController.getMainThreadHandler().post(() -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, finalTmpPosition);
                        if (getWidgetPreferences().getLeftWidgetType(finalTmpPosition)!=WidgetData.WidgetType.map) {
                            Animate.viewSlideInLeft2(leftWidgetsCardView);
                        }
                        if (activeControllerFocus==controllerFocus.leftWidget){
                            if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            } else {
                                leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }))), leftWidgetLeftArrow));
                }
            }
        });
    }

    /**
     * Updates the right indicator and arrows for position 1, 2 or 3; any other value changes
     * nothing. Position 1 disables the down arrow, 3 disables the up arrow, 2 enables both. Each
     * image is posted only when the view's tag differs from the drawable id, and the tag is set
     * together with the image so the next call can compare.
     */
    private void setRightPanelPositionIndicator(int position) {
        modulesController.runSingleThread(() -> {
            switch (position) {
                case 1:
                    // The tag is compared with equals because setTag stores the int id boxed as an
                    // Integer.
                    if (panel_right_position_indicator.getTag() == null || !panel_right_position_indicator.getTag().equals(R.drawable.home_panels_selection_indicator_1)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            panel_right_position_indicator.setTag(R.drawable.home_panels_selection_indicator_1);
                            panel_right_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_1);
                        });
                    }
                    // At position 1 the down arrow, which leads to the previous position, shows
                    // its disabled image; only the image changes, and the down box still responds
                    // and wraps to 3.
                    if (rightWidgetDownArrow.getTag() == null || !rightWidgetDownArrow.getTag().equals(R.drawable.home_panels_icon_arrow_darker_down_disabled)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            rightWidgetDownArrow.setTag(R.drawable.home_panels_icon_arrow_darker_down_disabled);
                            rightWidgetDownArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_down_disabled);
                        });
                    }
                    if (rightWidgetUpArrow.getTag() == null || !rightWidgetUpArrow.getTag().equals(R.drawable.home_panels_icon_arrow_darker_up)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            rightWidgetUpArrow.setTag(R.drawable.home_panels_icon_arrow_darker_up);
                            rightWidgetUpArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_up);
                        });
                    }
                    break;
                case 2:
                    if (panel_right_position_indicator.getTag() == null || !panel_right_position_indicator.getTag().equals(R.drawable.home_panels_selection_indicator_2)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            panel_right_position_indicator.setTag(R.drawable.home_panels_selection_indicator_2);
                            panel_right_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_2);
                        });
                    }
                    if (rightWidgetDownArrow.getTag() == null || !rightWidgetDownArrow.getTag().equals(R.drawable.home_panels_icon_arrow_darker_down)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            rightWidgetDownArrow.setTag(R.drawable.home_panels_icon_arrow_darker_down);
                            rightWidgetDownArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_down);
                        });
                    }
                    if (rightWidgetUpArrow.getTag() == null || !rightWidgetUpArrow.getTag().equals(R.drawable.home_panels_icon_arrow_darker_up)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            rightWidgetUpArrow.setTag(R.drawable.home_panels_icon_arrow_darker_up);
                            rightWidgetUpArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_up);
                        });
                    }
                    break;
                case 3:
                    if (panel_right_position_indicator.getTag() == null || !panel_right_position_indicator.getTag().equals(R.drawable.home_panels_selection_indicator_3)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            panel_right_position_indicator.setTag(R.drawable.home_panels_selection_indicator_3);
                            panel_right_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_3);
                        });
                    }
                    if (rightWidgetDownArrow.getTag() == null || !rightWidgetDownArrow.getTag().equals(R.drawable.home_panels_icon_arrow_darker_down)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            rightWidgetDownArrow.setTag(R.drawable.home_panels_icon_arrow_darker_down);
                            rightWidgetDownArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_down);
                        });
                    }
                    if (rightWidgetUpArrow.getTag() == null || !rightWidgetUpArrow.getTag().equals(R.drawable.home_panels_icon_arrow_darker_up_disabled)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            rightWidgetUpArrow.setTag(R.drawable.home_panels_icon_arrow_darker_up_disabled);
                            rightWidgetUpArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_up_disabled);
                        });
                    }
                    break;
            }
        });
    }

    /**
     * Left-panel version: position 1 disables the left arrow, position 3 the right arrow, position
     * 2 enables both; values outside 1 to 3 change nothing.
     */
    private void setLeftPanelPositionIndicator(int position) {
        modulesController.runSingleThread(() -> {
            switch (position) {
                case 1:
                    if (panel_left_position_indicator.getTag() == null || !panel_left_position_indicator.getTag().equals(R.drawable.home_panels_selection_indicator_1)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            panel_left_position_indicator.setTag(R.drawable.home_panels_selection_indicator_1);
                            panel_left_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_1);
                        });
                    }
                    // The disabled image is visual only; tapping the left strip at position 1
                    // still wraps to position 3.
                    if (leftWidgetLeftArrow.getTag() == null || !leftWidgetLeftArrow.getTag().equals(R.drawable.home_panels_icon_arrow_left_darker_disabled)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            leftWidgetLeftArrow.setTag(R.drawable.home_panels_icon_arrow_left_darker_disabled);
                            leftWidgetLeftArrow.setImageResource(R.drawable.home_panels_icon_arrow_left_darker_disabled);
                        });
                    }
                    if (leftWidgetRightArrow.getTag() == null || !leftWidgetRightArrow.getTag().equals(R.drawable.home_panels_icon_arrow_right_darker)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            leftWidgetRightArrow.setTag(R.drawable.home_panels_icon_arrow_right_darker);
                            leftWidgetRightArrow.setImageResource(R.drawable.home_panels_icon_arrow_right_darker);
                        });
                    }
                    break;
                case 2:
                    if (panel_left_position_indicator.getTag() == null || !panel_left_position_indicator.getTag().equals(R.drawable.home_panels_selection_indicator_2)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            panel_left_position_indicator.setTag(R.drawable.home_panels_selection_indicator_2);
                            panel_left_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_2);
                        });
                    }
                    if (leftWidgetLeftArrow.getTag() == null || !leftWidgetLeftArrow.getTag().equals(R.drawable.home_panels_icon_arrow_left_darker)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            leftWidgetLeftArrow.setTag(R.drawable.home_panels_icon_arrow_left_darker);
                            leftWidgetLeftArrow.setImageResource(R.drawable.home_panels_icon_arrow_left_darker);
                        });
                    }
                    if (leftWidgetRightArrow.getTag() == null || !leftWidgetRightArrow.getTag().equals(R.drawable.home_panels_icon_arrow_right_darker)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            leftWidgetRightArrow.setTag(R.drawable.home_panels_icon_arrow_right_darker);
                            leftWidgetRightArrow.setImageResource(R.drawable.home_panels_icon_arrow_right_darker);
                        });
                    }
                    break;
                case 3:
                    if (panel_left_position_indicator.getTag() == null || !panel_left_position_indicator.getTag().equals(R.drawable.home_panels_selection_indicator_3)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            panel_left_position_indicator.setTag(R.drawable.home_panels_selection_indicator_3);
                            panel_left_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_3);
                        });
                    }
                    if (leftWidgetLeftArrow.getTag() == null || !leftWidgetLeftArrow.getTag().equals(R.drawable.home_panels_icon_arrow_left_darker)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            leftWidgetLeftArrow.setTag(R.drawable.home_panels_icon_arrow_left_darker);
                            leftWidgetLeftArrow.setImageResource(R.drawable.home_panels_icon_arrow_left_darker);
                        });
                    }
                    if (leftWidgetRightArrow.getTag() == null || !leftWidgetRightArrow.getTag().equals(R.drawable.home_panels_icon_arrow_right_darker_disabled)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            leftWidgetRightArrow.setTag(R.drawable.home_panels_icon_arrow_right_darker_disabled);
                            leftWidgetRightArrow.setImageResource(R.drawable.home_panels_icon_arrow_right_darker_disabled);
                        });
                    }
                    break;
            }
        });
    }

    /**
     * Replaces the widget in one slot and shows it. For side panels it first updates the indicator
     * and saves the position, then removes the old widget's view, nulls the field and lets the
     * lazy getter build the widget for the new position. The position argument only matters for
     * the two side panels.
     */
    private void loadWidgetByPosition(WidgetData.WidgetPanels widgetPanel,int position) {
        switch (widgetPanel){
            case left_panel:
                // The map card is always made INVISIBLE first when the left panel changes.
                if (mapCardView.getVisibility()!=View.INVISIBLE) {
                    mapCardView.setVisibility(View.INVISIBLE);
                }
                setLeftPanelPositionIndicator(position);
                // Saved before the old widget is removed, so the lazy getter below reads the new
                // position.
                getWidgetPreferences().setLeftWidgetPosition(position);
                if (LoadedLeftWidget!=null){
                    // The old view is removed and the field nulled so the getter below builds a
                    // fresh widget instead of returning the old one.
                    getLoadedLeftWidget().removeView();
                    LoadedLeftWidget=null;
                }
                // A map-type left slot hides the left card entirely (GONE); any other type makes
                // it visible.
                if (getWidgetPreferences().getLeftWidgetType(position)==WidgetData.WidgetType.map){
                    if (leftWidgetsCardView.getVisibility() != View.GONE) {
                        leftWidgetsCardView.setVisibility(View.GONE);
                    }
                } else {
                    if (leftWidgetsCardView.getVisibility() != View.VISIBLE) {
                        leftWidgetsCardView.setVisibility(View.VISIBLE);
                    }
                    if (mapCardView.getVisibility()!=View.INVISIBLE) {
                        mapCardView.setVisibility(View.INVISIBLE);
                    }
                }

                // Called for its side effect of creating the widget; the result is read through
                // the field below.
                getLoadedLeftWidget();

                // If the getter leaves the field null, no view is loaded and the title keeps its
                // old text.
                if (LoadedLeftWidget!=null){
                    getLoadedLeftWidget().loadView();
                    leftWidgetTitle.setText(getLoadedLeftWidget().getWidgetShortName());
                }

                break;
            case right_panel:
                setRightPanelPositionIndicator(position);
                // The right panel has no map case, so its card visibility is left unchanged here.
                getWidgetPreferences().setRightWidgetPosition(position);
                if (LoadedRightWidget!=null){
                    getLoadedRightWidget().removeView();
                    LoadedRightWidget=null;
                }

                getLoadedRightWidget();

                if (LoadedRightWidget!=null){
                    getLoadedRightWidget().loadView();
                    rightWidgetTitle.setText(getLoadedRightWidget().getWidgetShortName());
                }
                break;
            // Center and bottom slots are torn down and rebuilt on each call.
            case center_top:
                if (LoadedCenterTopWidget!=null){
                    getLoadedCenterTopWidget().removeView();
                    LoadedCenterTopWidget=null;
                }
                getLoadedCenterTopWidget().loadView();
                break;
            case center_bottom:
                if (LoadedCenterBottomWidget!=null){
                    getLoadedCenterBottomWidget().removeView();
                    LoadedCenterBottomWidget=null;
                }
                getLoadedCenterBottomWidget().loadView();
                break;
            case bottom:
                if (LoadedBottomWidget!=null){
                    getLoadedBottomWidget().removeView();
                    LoadedBottomWidget=null;
                }
                getLoadedBottomWidget().loadView();
                break;
        }
    }

    /**
     * Opens HomeSettings with a listener. When it reports an update, every slot is paused through
     * unloadView, its view removed and its field nulled, then getInView rebuilds all five from the
     * new preferences. A false result leaves the home screen as it was.
     */
    private void showMainSettingsScreen(){
        WidgetDialogInterface dialogListener= isUpdated -> {
            if (isUpdated){
                unloadView();
                if (LoadedRightWidget!=null){
                    getLoadedRightWidget().removeView();
                }
                if (LoadedLeftWidget!=null){
                    getLoadedLeftWidget().removeView();
                }
                if (LoadedCenterTopWidget!=null){
                    getLoadedCenterTopWidget().removeView();
                }
                if (LoadedCenterBottomWidget!=null){
                    getLoadedCenterBottomWidget().removeView();
                }
                if (LoadedBottomWidget!=null){
                    getLoadedBottomWidget().removeView();
                }

                // Fields are nulled only after all removeView calls, so each getter above returns
                // the existing widget instead of building a new one.
                LoadedRightWidget=null;
                LoadedLeftWidget=null;
                LoadedCenterTopWidget=null;
                LoadedCenterBottomWidget=null;
                LoadedBottomWidget=null;

                // getInView sees every field null and therefore loads each slot afresh.
                getInView();

            }
        };
        // The HomeSettings object is not kept; the listener is the only link back here.
        new HomeSettings(modulesController, dialogListener);
    }

    /**
     * Reports the flag set by onResume and cleared by onPause.
     */
    public boolean getIsResume(){
        return isResumed;
    }

    /**
     * Resumes only widgets that already exist and are not already resumed; nothing is created
     * here. A second call without an onPause in between does nothing.
     */
    public void onResume(){
        if (!isResumed) {
            isResumed=true;
            // The field is checked first so resuming never builds a missing widget through the
            // getter.
            if (LoadedLeftWidget!=null&&!getLoadedLeftWidget().isResumed()) {
                getLoadedLeftWidget().onResume();
            }
            if (LoadedRightWidget!=null&&!getLoadedRightWidget().isResumed()) {
                getLoadedRightWidget().onResume();
            }
            if (LoadedCenterBottomWidget!=null&&!getLoadedCenterBottomWidget().isResumed()) {
                getLoadedCenterBottomWidget().onResume();
            }
            if (LoadedBottomWidget!=null&&!getLoadedBottomWidget().isResumed()) {
                getLoadedBottomWidget().onResume();
            }
            if (LoadedCenterTopWidget!=null&&!getLoadedCenterTopWidget().isResumed()) {
                getLoadedCenterTopWidget().onResume();
            }
        }
    }

    /**
     * Pauses each existing, resumed widget, first taking it out of controller-locked mode so no
     * paused widget stays locked.
     */
    public void onPause(){
        if (isResumed){
            isResumed=false;
            if (LoadedLeftWidget!=null&&getLoadedLeftWidget().isResumed()) {
                getLoadedLeftWidget().exitControllerLockedMode();
                getLoadedLeftWidget().onPause();
            }
            if (LoadedRightWidget!=null&&getLoadedRightWidget().isResumed()) {
                getLoadedRightWidget().exitControllerLockedMode();
                getLoadedRightWidget().onPause();
            }
            if (LoadedCenterBottomWidget!=null&&getLoadedCenterBottomWidget().isResumed()) {
                getLoadedCenterBottomWidget().exitControllerLockedMode();
                getLoadedCenterBottomWidget().onPause();
            }
            if (LoadedBottomWidget!=null&&getLoadedBottomWidget().isResumed()) {
                getLoadedBottomWidget().exitControllerLockedMode();
                getLoadedBottomWidget().onPause();
            }
            if (LoadedCenterTopWidget!=null&&getLoadedCenterTopWidget().isResumed()) {
                getLoadedCenterTopWidget().exitControllerLockedMode();
                getLoadedCenterTopWidget().onPause();
            }
        }
    }


    /**
     * Pauses every existing widget without checking whether it is resumed and without touching
     * isResumed, then clears controller focus through exitLockMode. Used before a full reload and
     * by destroyView.
     */
    public void unloadView(){
        if (LoadedLeftWidget!=null) {
            getLoadedLeftWidget().exitControllerLockedMode();
            getLoadedLeftWidget().onPause();
        }
        if (LoadedRightWidget!=null) {
            getLoadedRightWidget().exitControllerLockedMode();
            getLoadedRightWidget().onPause();
        }
        if (LoadedCenterBottomWidget!=null) {
            getLoadedCenterBottomWidget().exitControllerLockedMode();
            getLoadedCenterBottomWidget().onPause();
        }
        if (LoadedBottomWidget!=null) {
            getLoadedBottomWidget().exitControllerLockedMode();
            getLoadedBottomWidget().onPause();
        }
        if (LoadedCenterTopWidget!=null) {
            getLoadedCenterTopWidget().onPause();
        }
        // Called last so focus and lock state are cleared after the widgets are paused;
        // exitLockMode does its own work through runSingleThread.
        exitLockMode();
    }

    /**
     * Full teardown: pause, destroy and null every widget, reset focus and lock state, show the
     * bottom menu and, if the hide-on-lock preference is set, the status bar, stop view animations
     * and detach the map card. The audio manager is dropped so a later key press fetches it again.
     */
    public void destroyView(){
        // unloadView runs first so every widget is paused and out of locked mode before
        // destroyView is called on it.
        unloadView();

        if (LoadedLeftWidget!=null){
            getLoadedLeftWidget().destroyView();
            LoadedLeftWidget=null;
        }
        if (LoadedRightWidget!=null){
            getLoadedRightWidget().destroyView();
            LoadedRightWidget=null;
        }
        if (LoadedCenterTopWidget!=null){
            getLoadedCenterTopWidget().destroyView();
            LoadedCenterTopWidget=null;
        }
        if (LoadedCenterBottomWidget!=null){
            getLoadedCenterBottomWidget().destroyView();
            LoadedCenterBottomWidget=null;
        }
        if (LoadedBottomWidget!=null){
            getLoadedBottomWidget().destroyView();
            LoadedBottomWidget=null;
        }

        // Reset directly here, in addition to the reset that exitLockMode performs through its
        // runner.
        controllerLockedToWidget=false;
        activeControllerFocus=controllerFocus.none;
        screenIsLocked=false;

        // Any failure while restoring the bottom menu or status bar is swallowed so the rest of
        // the teardown still runs.
        try {
            modulesController.getMenu().setBottomMenuVisibile(true);
            if(modulesController.getPreferencesHelper().getHideTopStatusBarOnLock()) {
                modulesController.getViewModel().doAction("Show_Status_Bar");
            }
        } catch (Throwable ignore){}


        // clearAnimation stops any slide or fade still attached to each container.
        if (leftWidgetsCardView!=null){
            leftWidgetsCardView.clearAnimation();
        }
        if (rightWidgetsCardView!=null){
            rightWidgetsCardView.clearAnimation();
        }
        if (centerTopWidgetsView!=null){
            centerTopWidgetsView.clearAnimation();
        }
        if (centerBottomWidgetsView!=null){
            centerBottomWidgetsView.clearAnimation();
        }
        if (bottomWidgetsView!=null){
            bottomWidgetsView.clearAnimation();
        }
        if (mapCardView!=null){
            mapCardView.clearAnimation();
        }
        // Detaching uses whatever parent the map card currently has; with no parent, or one that
        // is not a ViewGroup, nothing is removed.
        if (mapCardView!=null){
            ViewParent parent = mapCardView.getParent();
            if (parent instanceof ViewGroup){
                ((ViewGroup) parent).removeView(mapCardView);
            }
        }

        audioManager=null;
    }

    /**
     * Brings every slot on screen: an empty slot gets its container made visible and a posted
     * load, while an existing widget is only resumed. The visibility checks run inside
     * runSingleThread; the changes and loads are posted through the main-thread handler.
     */
    public void getInView(){
        modulesController.runSingleThread(() -> {

            if (LoadedLeftWidget==null){
                // For a new left widget the card visibility is set before the load is posted: GONE
                // for the map type, otherwise VISIBLE with the map card hidden.
                if (getWidgetPreferences().getLeftWidgetType(getWidgetPreferences().getLeftWidgetPosition())== WidgetData.WidgetType.map){

                    if (leftWidgetsCardView.getVisibility()!=View.GONE){
                        modulesController.getMainThreadHandler().post(() -> leftWidgetsCardView.setVisibility(View.GONE));
                    }
                } else {
                    if (leftWidgetsCardView.getVisibility()!=View.VISIBLE){
                        modulesController.getMainThreadHandler().post(() -> leftWidgetsCardView.setVisibility(View.VISIBLE));
                    }
                    if (mapCardView.getVisibility()!=View.INVISIBLE){
                        modulesController.getMainThreadHandler().post(() -> mapCardView.setVisibility(View.INVISIBLE));
                    }
                }
                // The saved position is read again inside the posted task, so it uses whatever is
                // stored when the task runs.
                modulesController.getMainThreadHandler().post(() -> loadWidgetByPosition(WidgetData.WidgetPanels.left_panel,getWidgetPreferences().getLeftWidgetPosition()));
            } else {
                // An existing left widget is resumed as is; only the map card is hidden and the
                // left card's visibility is left alone.
                if (mapCardView.getVisibility()!=View.INVISIBLE){
                    modulesController.getMainThreadHandler().post(() -> mapCardView.setVisibility(View.INVISIBLE));
                }
                modulesController.getMainThreadHandler().post(() -> getLoadedLeftWidget().onResume());
            }

            // The right card is made visible before a new right widget is loaded.
            if (LoadedRightWidget==null){
                if (rightWidgetsCardView.getVisibility()!=View.VISIBLE){
                    modulesController.getMainThreadHandler().post(() -> rightWidgetsCardView.setVisibility(View.VISIBLE));
                }
                modulesController.getMainThreadHandler().post(() -> loadWidgetByPosition(WidgetData.WidgetPanels.right_panel,getWidgetPreferences().getRightWidgetPosition()));
            } else {
                modulesController.getMainThreadHandler().post(() -> getLoadedRightWidget().onResume());
            }

            if (LoadedCenterTopWidget==null){
                if (centerTopWidgetsView.getVisibility()!=View.VISIBLE){
                    modulesController.getMainThreadHandler().post(() -> centerTopWidgetsView.setVisibility(View.VISIBLE));
                }
                // The 1 passed for center slots is ignored by loadWidgetByPosition, which only
                // uses positions for the side panels.
                modulesController.getMainThreadHandler().post(() -> loadWidgetByPosition(WidgetData.WidgetPanels.center_top,1));
            } else {
                modulesController.getMainThreadHandler().post(() -> getLoadedCenterTopWidget().onResume());
            }

            if (LoadedCenterBottomWidget==null){
                if (centerBottomWidgetsView.getVisibility()!=View.VISIBLE){
                    modulesController.getMainThreadHandler().post(() -> centerBottomWidgetsView.setVisibility(View.VISIBLE));
                }
                modulesController.getMainThreadHandler().post(() -> loadWidgetByPosition(WidgetData.WidgetPanels.center_bottom,1));
            } else {
                modulesController.getMainThreadHandler().post(() -> getLoadedCenterBottomWidget().onResume());
            }

            // The bottom slot is left unloaded on ultra-wide landscape screens. Otherwise it is
            // built by getLoadedBottomWidget and loaded directly, without going through
            // loadWidgetByPosition.
            if (LoadedBottomWidget==null){
                if (!Screen.isUltraWideLandscape(modulesController.getContext())) {
                    if (bottomWidgetsView.getVisibility() != View.VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> bottomWidgetsView.setVisibility(View.VISIBLE));
                    }
                    modulesController.getMainThreadHandler().post(() -> getLoadedBottomWidget().loadView());
                }
            } else {
                modulesController.getMainThreadHandler().post(() -> getLoadedBottomWidget().onResume());
            }
        });
    }

    /**
     * Sets the map card's margins from the left card's current width with integer division.
     * Landscape uses width/34 for top and bottom and width/20 for the sides, so 680 gives 20 and
     * 34. Portrait halves them with /68 and /40, so 680 gives 10 and 17. A width of 0, as before
     * layout, gives zero margins. The card then fades in.
     */
    public void mapAdjustment(){
        if (mapCardView!=null) {
            // The is_landscape boolean resource picks which margin set applies.
            if (mapCardView.getResources().getBoolean(R.bool.is_landscape)) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mapCardView.getLayoutParams();
                int margins = leftWidgetsCardView.getWidth() / 34;
                layoutParams.leftMargin = leftWidgetsCardView.getWidth() / 20;
                layoutParams.topMargin = margins;
                layoutParams.rightMargin = leftWidgetsCardView.getWidth() / 20;
                layoutParams.bottomMargin = margins;
                mapCardView.setLayoutParams(layoutParams);
                Animate.viewFadeIn(mapCardView);
            } else {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mapCardView.getLayoutParams();
                int margins = leftWidgetsCardView.getWidth() / 68;
                layoutParams.leftMargin = leftWidgetsCardView.getWidth() / 40;
                layoutParams.topMargin = margins;
                layoutParams.rightMargin = leftWidgetsCardView.getWidth() / 40;
                layoutParams.bottomMargin = margins;
                mapCardView.setLayoutParams(layoutParams);
                Animate.viewFadeIn(mapCardView);
            }
        }
    }

    /**
     * Clones a ConstraintLayout into the set and returns true, or returns false when the layout is
     * null or the clone throws. Callers only apply the set when this returns true.
     */
    private static boolean safeCloneConstraintSet(ConstraintSet set, ConstraintLayout layout) {
        if (layout == null) return false;

        // Children without an id get one so the constraint set can be cloned
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId());
            }
        }

        // Any exception from clone is swallowed and reported only through the false result.
        try {
            set.clone(layout);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Shrinks the bottom row once; after it runs, bottomSlotHidden stays true until showBottomSlot
     * clears it. Only landscape layouts change, and in portrait only the flag is set. Tablets set
     * bottom to 2 and the top rows to 8; other landscape devices use 2 and 9.
     */
    public void hideBottomSlot(){
        if (bottomWidgetsView!=null&&!bottomSlotHidden){
            bottomSlotHidden=true;
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)){
                    ConstraintLayout mainLayout=modulesController.getMainViewRoot().findViewById(R.id.main_view);
                    ConstraintLayout rightLayout=modulesController.getMainViewRoot().findViewById(R.id.right);

                    // Layouts with no children are skipped, as are ones whose clone fails.
                    if (mainLayout!=null&&mainLayout.getChildCount()>0) {
                        ConstraintSet MainConstraint2 = new ConstraintSet();
                        // In main_view the bottom weight becomes 2 and left_top 8; the right
                        // column's right_top gets the same 8.
                        if (safeCloneConstraintSet(MainConstraint2,mainLayout)){
                            MainConstraint2.setVerticalWeight(R.id.bottom, 2);
                            MainConstraint2.setVerticalWeight(R.id.left_top, 8);
                            MainConstraint2.applyTo(mainLayout);
                        }
                    }
                    if (rightLayout!=null&&rightLayout.getChildCount()>0) {
                        ConstraintSet RightConstraint2 = new ConstraintSet();
                        if (safeCloneConstraintSet(RightConstraint2,rightLayout)){
                            RightConstraint2.setVerticalWeight(R.id.right_top, 8);
                            RightConstraint2.applyTo(rightLayout);
                        }
                    }
                } else {

                    ConstraintLayout mainLayout=modulesController.getMainViewRoot().findViewById(R.id.main_view);
                    ConstraintLayout rightLayout=modulesController.getMainViewRoot().findViewById(R.id.right);

                    if (mainLayout!=null&&mainLayout.getChildCount()>0) {
                        ConstraintSet MainConstraint2 = new ConstraintSet();
                        if (safeCloneConstraintSet(MainConstraint2,mainLayout)){
                            MainConstraint2.setVerticalWeight(R.id.bottom, 2);
                            MainConstraint2.setVerticalWeight(R.id.left_top, 9);
                            MainConstraint2.applyTo(mainLayout);
                        }
                    }
                    if (rightLayout!=null&&rightLayout.getChildCount()>0) {
                        ConstraintSet RightConstraint2 = new ConstraintSet();
                        if (safeCloneConstraintSet(RightConstraint2,rightLayout)){
                            RightConstraint2.setVerticalWeight(R.id.right_top, 9);
                            RightConstraint2.applyTo(rightLayout);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverses hideBottomSlot in landscape: bottom weight 16, top rows 9 on tablets or 10
     * otherwise. Against the hidden tablet state, the bottom-to-left_top ratio goes from 2:8 to
     * 16:9. It acts only when the slot was hidden; in portrait only the flag is cleared.
     */
    public void showBottomSlot(){
        if (!Screen.isUltraWideLandscape(modulesController.getContext())) {
            if (bottomWidgetsView != null && bottomSlotHidden) {
                bottomSlotHidden = false;
                if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    ConstraintLayout mainLayout = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                    ConstraintLayout rightLayout = modulesController.getMainViewRoot().findViewById(R.id.right);

                    if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {
                        ConstraintSet MainConstraint2 = new ConstraintSet();
                        // There is no child-count check here; safeCloneConstraintSet still returns
                        // false for a null layout, which skips the apply.
                        if (safeCloneConstraintSet(MainConstraint2,mainLayout)){
                            MainConstraint2.setVerticalWeight(R.id.bottom, 16);
                            MainConstraint2.setVerticalWeight(R.id.left_top, 9);
                            MainConstraint2.applyTo(mainLayout);
                        }

                        ConstraintSet RightConstraint2 = new ConstraintSet();
                        if (safeCloneConstraintSet(RightConstraint2,rightLayout)){
                            RightConstraint2.setVerticalWeight(R.id.right_top, 9);
                            RightConstraint2.applyTo(rightLayout);
                        }
                    } else {

                        ConstraintSet MainConstraint2 = new ConstraintSet();
                        if (safeCloneConstraintSet(MainConstraint2,mainLayout)){
                            MainConstraint2.setVerticalWeight(R.id.bottom, 16);
                            MainConstraint2.setVerticalWeight(R.id.left_top, 10);
                            MainConstraint2.applyTo(mainLayout);
                        }

                        ConstraintSet RightConstraint2 = new ConstraintSet();
                        if (safeCloneConstraintSet(RightConstraint2,rightLayout)){
                            RightConstraint2.setVerticalWeight(R.id.right_top, 10);
                            RightConstraint2.applyTo(rightLayout);
                        }
                    }
                }
            }
        } else {
            // On ultra-wide landscape the slot is marked hidden without any layout change, which
            // also makes a later hideBottomSlot do nothing.
            bottomSlotHidden=true;
        }
    }

    /**
     * Same as getLeftWidgetName for the right slot; returns "none" without creating a widget.
     */
    public String getRightWidgetName(){
        return LoadedRightWidget==null?"none":LoadedRightWidget.getWidgetShortName();
    }

    /**
     * Moves controller focus to the right panel when it is not already there. The right enter icon
     * is shown only if the loaded right widget has controller actions, the left icon is hidden,
     * and the title backgrounds swap so the right one looks selected. Calling it again while focus
     * is already right does nothing.
     */
    private void checkRightWidgetFocus(){
        modulesController.runSingleThread(() -> {
            if (activeControllerFocus!=controllerFocus.rightWidget){
                activeControllerFocus=controllerFocus.rightWidget;

                // The enter icon is tagged with its drawable id so a repeat visit skips reposting
                // the same image.
                if (LoadedRightWidget!=null&&getLoadedRightWidget().getGotControllerActions()){
                    if (rightWidgetTitleEnterIcon.getVisibility()!=View.VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE));
                    }
                    if (rightWidgetTitleEnterIcon.getTag()==null||!rightWidgetTitleEnterIcon.getTag().equals(R.drawable.global_controller_enter_key)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            rightWidgetTitleEnterIcon.setTag(R.drawable.global_controller_enter_key);
                        });
                    }
                } else if (rightWidgetTitleEnterIcon.getVisibility()!=View.INVISIBLE) {
                    modulesController.getMainThreadHandler().post(() -> rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE));
                }

                if (leftWidgetTitleEnterIcon.getVisibility()!=View.INVISIBLE) {
                    modulesController.getMainThreadHandler().post(() -> leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE));
                }

                activeControllerFocus=controllerFocus.rightWidget;

                // Only a background whose tagged id differs from the target drawable gets a posted
                // change.
                if (right_title_background.getTag()==null||!right_title_background.getTag().equals(R.drawable.home_panels_titles_background_selected)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_selected);
                        right_title_background.setTag(R.drawable.home_panels_titles_background_selected);
                    });
                }

                if (left_title_background.getTag()==null||!left_title_background.getTag().equals(R.drawable.home_panels_titles_background_unselected)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                        left_title_background.setTag(R.drawable.home_panels_titles_background_unselected);
                    });
                }

            }
        });
    }

    /**
     * Left-panel mirror of checkRightWidgetFocus: selects the left title, shows the left enter
     * icon only for a widget with controller actions and hides the right one.
     */
    private void checkLeftWidgetFocus(){
        modulesController.runSingleThread(() -> {
            if (activeControllerFocus!=controllerFocus.leftWidget){
                activeControllerFocus=controllerFocus.leftWidget;
                if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getGotControllerActions()){
                    if (leftWidgetTitleEnterIcon.getVisibility()!=View.VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE));
                    }
                    if (leftWidgetTitleEnterIcon.getTag()==null||!leftWidgetTitleEnterIcon.getTag().equals(R.drawable.global_controller_enter_key)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            leftWidgetTitleEnterIcon.setTag(R.drawable.global_controller_enter_key);
                        });
                    }
                } else if (leftWidgetTitleEnterIcon.getVisibility()!=View.INVISIBLE) {
                    modulesController.getMainThreadHandler().post(() -> leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE));
                }

                if (rightWidgetTitleEnterIcon.getVisibility()!=View.INVISIBLE) {
                    modulesController.getMainThreadHandler().post(() -> rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE));
                }

                activeControllerFocus=controllerFocus.leftWidget;

                if (right_title_background.getTag()==null||!right_title_background.getTag().equals(R.drawable.home_panels_titles_background_unselected)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                        right_title_background.setTag(R.drawable.home_panels_titles_background_unselected);
                    });
                }

                if (left_title_background.getTag()==null||!left_title_background.getTag().equals(R.drawable.home_panels_titles_background_selected)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_selected);
                        left_title_background.setTag(R.drawable.home_panels_titles_background_selected);
                    });
                }
            }
        });
    }

    /**
     * Drops all controller focus: hides both enter icons, unselects both titles, tells the focused
     * widget to leave controller-locked mode if controls were locked into it, then sets focus to
     * none and clears the lock flag. The widget is told before focus is reset because focus
     * decides which widget to tell.
     */
    public void exitLockMode(){
        modulesController.runSingleThread(() -> {
            if (rightWidgetTitleEnterIcon.getVisibility()!=View.INVISIBLE) {
                modulesController.getMainThreadHandler().post(() -> rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE));
            }
            if (leftWidgetTitleEnterIcon.getVisibility()!=View.INVISIBLE) {
                modulesController.getMainThreadHandler().post(() -> leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE));
            }
            if (right_title_background.getTag()==null||!right_title_background.getTag().equals(R.drawable.home_panels_titles_background_unselected)) {
                modulesController.getMainThreadHandler().post(() -> {
                    right_title_background.setTag(R.drawable.home_panels_titles_background_unselected);
                    right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                });
            }
            if (left_title_background.getTag()==null||!left_title_background.getTag().equals(R.drawable.home_panels_titles_background_unselected)) {
                modulesController.getMainThreadHandler().post(() -> {
                    left_title_background.setTag(R.drawable.home_panels_titles_background_unselected);
                    left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                });
            }
            // Only a locked widget is told to exit; when controls were not locked, focus is
            // dropped without contacting any widget.
            if (controllerLockedToWidget){
                if (activeControllerFocus==controllerFocus.leftWidget){
                    getLoadedLeftWidget().exitControllerLockedMode();
                } else if (activeControllerFocus==controllerFocus.rightWidget){
                    getLoadedRightWidget().exitControllerLockedMode();
                }
            }
            controllerLockedToWidget=false;
            activeControllerFocus=controllerFocus.none;
        });
    }

    /**
     * Clears the lock flag but keeps the current panel focus, and switches that panel's icon back
     * from the minus key to the enter key. It does not call the widget's exitControllerLockedMode.
     */
    public void exitWidgetFocus(){
        modulesController.runSingleThread(() -> {
            controllerLockedToWidget = false;
            if (activeControllerFocus == controllerFocus.leftWidget) {
                if (leftWidgetTitleEnterIcon.getTag()==null||!leftWidgetTitleEnterIcon.getTag().equals(R.drawable.global_controller_enter_key)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                        leftWidgetTitleEnterIcon.setTag(R.drawable.global_controller_enter_key);
                    });
                }
            } else if (activeControllerFocus == controllerFocus.rightWidget) {
                if (rightWidgetTitleEnterIcon.getTag()==null||!rightWidgetTitleEnterIcon.getTag().equals(R.drawable.global_controller_enter_key)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                        rightWidgetTitleEnterIcon.setTag(R.drawable.global_controller_enter_key);
                    });
                }
            }
        });
    }

    /**
     * Handles one controller function string. While controls are locked into a widget, "back"
     * leaves lock mode and every other key type goes to the focused widget. Otherwise the string
     * picks an action; the first next or previous press for a side selects that panel, and later
     * presses cycle it. Strings not listed are ignored.
     */
    public void onKeyPress(String function, RemoteControllerKeys.controllerKeyTypes controllerKeyType){
        modulesController.runSingleThread(() -> {
            if (controllerLockedToWidget){
                // In locked mode only "back" is recognised here; "Cancel / Unselect" is forwarded
                // to the focused widget like any other key.
                if (function.equals("back")){
                    exitLockMode();
                } else if (activeControllerFocus==controllerFocus.leftWidget){
                    getLoadedLeftWidget().onKeyPress(controllerKeyType);
                } else if (activeControllerFocus==controllerFocus.rightWidget){
                    getLoadedRightWidget().onKeyPress(controllerKeyType);
                }
            } else {
                // The function names must match these literals exactly, including spaces and
                // slashes.
                switch (function) {
                    case "Cancel / Unselect":
                    case "back":
                        exitLockMode();
                        break;
                    // Example: with focus none, "Next Left Widget" only selects the left panel;
                    // pressing it again, with focus now left, moves to the next position.
                    case "Next Left Widget":
                        if (activeControllerFocus!=controllerFocus.leftWidget){
                            checkLeftWidgetFocus();
                        } else {
                            NextLeftWidget(false);
                        }
                        break;
                    case "Previous Left Widget":
                        if (activeControllerFocus!=controllerFocus.leftWidget){
                            checkLeftWidgetFocus();
                        } else {
                            PreviousLeftWidget(false);
                        }
                        break;
                    case "Next Right Widget":
                        if (activeControllerFocus!=controllerFocus.rightWidget){
                            checkRightWidgetFocus();
                        } else {
                            NextRightWidget(false);
                        }
                        break;
                    case "Previous Right Widget":
                        if (activeControllerFocus!=controllerFocus.rightWidget){
                            checkRightWidgetFocus();
                        } else {
                            PreviousRightWidget(false);
                        }
                        break;
                    // Locks controls into the focused panel's widget, but only when that widget
                    // exists and has controller actions. The flag is set at once so a repeat press
                    // is ignored; the widget's locked mode and the minus icon are applied after
                    // the press effect on the enter icon.
                    case "Enter / Select Widget":
                        if (activeControllerFocus==controllerFocus.leftWidget&&LoadedLeftWidget!=null&&getLoadedLeftWidget().getGotControllerActions()){
                            if (!controllerLockedToWidget) {
                                controllerLockedToWidget = true;

                                // The press effect runs on the left enter icon before the widget
                                // enters locked mode and the icon switches to the minus drawable.
                                modulesController.getMainThreadHandler().post(() -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                                    getLoadedLeftWidget().enterControllerLockedMode();
                                    leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_minus_key);
                                    leftWidgetTitleEnterIcon.setTag(R.drawable.global_controller_minus_key);
                                }), leftWidgetTitleEnterIcon));

                            }
                        } else if (activeControllerFocus==controllerFocus.rightWidget&&LoadedRightWidget!=null&&getLoadedRightWidget().getGotControllerActions()){
                            if (!controllerLockedToWidget) {
                                controllerLockedToWidget=true;

                                modulesController.getMainThreadHandler().post(() -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                                    getLoadedRightWidget().enterControllerLockedMode();
                                    rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_minus_key);
                                    rightWidgetTitleEnterIcon.setTag(R.drawable.global_controller_minus_key);
                                }), rightWidgetTitleEnterIcon));

                            }
                        }
                        break;
                    // Raises or lowers the music stream by one step; flags 0 asks for no volume
                    // UI.
                    case "Volume Up":
                        if (audioManager == null) {
                            audioManager = (AudioManager) modulesController.getContext().getSystemService(Context.AUDIO_SERVICE);
                        }
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                        break;
                    case "Volume Down":
                        if (audioManager == null) {
                            audioManager = (AudioManager) modulesController.getContext().getSystemService(Context.AUDIO_SERVICE);
                        }
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                        break;
                    // Media keys go to the first widget, in the order left, right, center top,
                    // center bottom, bottom, whose short name equals the media widget title;
                    // return leaves the runner lambda at once. With no such widget, a key down and
                    // key up are sent through the audio manager.
                    case "Media Previous":
                        if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))){
                            modulesController.getMainThreadHandler().post(() -> getLoadedLeftWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_previous));
                            return;
                        } else if (LoadedRightWidget!=null&&getLoadedRightWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedRightWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_previous));
                            return;
                        } else if (LoadedCenterTopWidget!=null&&getLoadedCenterTopWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedCenterTopWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_previous));
                            return;
                        } else if (LoadedCenterBottomWidget!=null&&getLoadedCenterBottomWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedCenterBottomWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_previous));
                            return;
                        } else if (LoadedBottomWidget!=null&&getLoadedBottomWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedBottomWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_previous));
                            return;
                        } else {
                            if (audioManager==null){
                                audioManager = (AudioManager) modulesController.getContext().getSystemService(Context.AUDIO_SERVICE);
                            }
                            // Event stamps: with uptime 1000 the down event gets down time 1000
                            // and event time 1025, the up event 1500 and 1525. Both are dispatched
                            // immediately, one after the other.
                            long eventTime = SystemClock.uptimeMillis();
                            KeyEvent downEvent = new KeyEvent(eventTime, eventTime+25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                            audioManager.dispatchMediaKeyEvent(downEvent);
                            downEvent = new KeyEvent(eventTime+500, eventTime+525, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                            audioManager.dispatchMediaKeyEvent(downEvent);
                        }
                        break;
                    // Same routing as Media Previous, using the next-track key.
                    case "Media Next":
                        if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))){
                            modulesController.getMainThreadHandler().post(() -> getLoadedLeftWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_next));
                            return;
                        } else if (LoadedRightWidget!=null&&getLoadedRightWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedRightWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_next));
                            return;
                        } else if (LoadedCenterTopWidget!=null&&getLoadedCenterTopWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedCenterTopWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_next));
                            return;
                        } else if (LoadedCenterBottomWidget!=null&&getLoadedCenterBottomWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedCenterBottomWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_next));
                            return;
                        } else if (LoadedBottomWidget!=null&&getLoadedBottomWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedBottomWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_next));
                            return;
                        } else {
                            if (audioManager==null){
                                audioManager = (AudioManager) modulesController.getContext().getSystemService(Context.AUDIO_SERVICE);
                            }
                            long eventTime = SystemClock.uptimeMillis();
                            KeyEvent downEvent = new KeyEvent(eventTime, eventTime+25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                            audioManager.dispatchMediaKeyEvent(downEvent);
                            downEvent = new KeyEvent(eventTime+500, eventTime+525, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                            audioManager.dispatchMediaKeyEvent(downEvent);
                        }
                        break;
                    // Same routing; the fallback sends PLAY when no music is active and PAUSE when
                    // it is, rather than a single toggle key.
                    case "Media Play / Pause":
                        if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))){
                            modulesController.getMainThreadHandler().post(() -> getLoadedLeftWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_play));
                            return;
                        } else if (LoadedRightWidget!=null&&getLoadedRightWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedRightWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_play));
                            return;
                        } else if (LoadedCenterTopWidget!=null&&getLoadedCenterTopWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedCenterTopWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_play));
                            return;
                        } else if (LoadedCenterBottomWidget!=null&&getLoadedCenterBottomWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedCenterBottomWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_play));
                            return;
                        } else if (LoadedBottomWidget!=null&&getLoadedBottomWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_media_title))) {
                            modulesController.getMainThreadHandler().post(() -> getLoadedBottomWidget().onKeyPress(RemoteControllerKeys.controllerKeyTypes.media_play));
                            return;
                        } else {
                            if (audioManager==null){
                                audioManager = (AudioManager) modulesController.getContext().getSystemService(Context.AUDIO_SERVICE);
                            }
                            long eventTime = SystemClock.uptimeMillis();
                            KeyEvent downEvent;
                            KeyEvent upEvent;
                            // isMusicActive decides the key: with music playing, the fallback
                            // sends MEDIA_PAUSE down then up.
                            if(!audioManager.isMusicActive()){
                                downEvent = new KeyEvent(eventTime, eventTime+25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
                                upEvent = new KeyEvent(eventTime+500, eventTime+525, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
                            }else{
                                downEvent = new KeyEvent(eventTime, eventTime+25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
                                upEvent = new KeyEvent(eventTime+500, eventTime+525, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
                            }
                            audioManager.dispatchMediaKeyEvent(downEvent);
                            audioManager.dispatchMediaKeyEvent(upEvent);
                        }
                        break;
                    // Java groups this condition as (left loaded and titled as the map widget) or
                    // (the right getter's widget titled as the map widget); the right side goes
                    // through getLoadedRightWidget, which builds a right widget when none exists.
                    // A match zooms the map in.
                    case "Map Zoom In":
                        if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_map_title))||getLoadedRightWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_map_title))){
                            modulesController.getMap().zoomIn();
                        }
                        break;
                    // Same test as Map Zoom In, calling zoomOut instead.
                    case "Map Zoom Out":
                        if (LoadedLeftWidget!=null&&getLoadedLeftWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_map_title))||getLoadedRightWidget().getWidgetShortName().equals(modulesController.getContext().getString(R.string.home_widget_map_title))){
                            modulesController.getMap().zoomOut();
                        }
                        break;
                }
            }
        });
    }
}
