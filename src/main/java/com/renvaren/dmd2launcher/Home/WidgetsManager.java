/*
 * Drives the home screen's five widget slots (left, right, centre top, centre bottom and bottom),
 * building each Widget lazily from stored preferences into its container view and holding one
 * instance per slot in a field. The left and right panels cycle through positions 1 to 3 by
 * swipes, arrow taps, title taps or controller keys, and every change goes through
 * loadWidgetByPosition, which saves the position and swaps the widget. getInView and unloadView
 * bracket the screen's visible life and register or remove the controller listener. onKeyPress
 * keeps a small focus state, shared with exitLockMode and the slide callbacks: which panel is
 * focused, and whether keys are forwarded into it.
 */
package com.renvaren.dmd2launcher.Home;

import static com.renvaren.dmd2_utils.Animate.buttonPressCallback;
import static com.renvaren.dmd2_utils.Animate.viewFadeIn;
import static com.renvaren.dmd2_utils.Animate.viewSlideInDown;
import static com.renvaren.dmd2_utils.Animate.viewSlideInLeft2;
import static com.renvaren.dmd2_utils.Animate.viewSlideInRight2;
import static com.renvaren.dmd2_utils.Animate.viewSlideInUp;
import static com.renvaren.dmd2_utils.Animate.viewSlideOutDownCallback;
import static com.renvaren.dmd2_utils.Animate.viewSlideOutLeftCallback;
import static com.renvaren.dmd2_utils.Animate.viewSlideOutRightCallback;
import static com.renvaren.dmd2_utils.Animate.viewSlideOutUpCallback;
import static com.renvaren.dmd2_utils.Controller.ControllerCheck.CONTROLLER_KEY_NUMBER;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2launcher.Utils.Swipe.ViewSwipeDetector;
import com.renvaren.dmd2launcher.Home.WidgetPickerDialog.WidgetDialogInterface;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.List;

/**
 * Implements KeyPressInterface so the ControllerListener built in the constructor can deliver
 * controller keys to onKeyPress. The constructor looks up every view from getMainViewRoot(), so
 * that root has to be inflated before this class is created.
 */
public class WidgetsManager implements KeyPressInterface {

    /**
     * Supplies the view root, context, preferences helper, map, menu and controller manager used
     * throughout.
     */
    private final ModulesController modulesController;
    /**
     * Containers handed to the left and right widgets when they are built. The left card is set
     * GONE whenever the left position holds the map type. mapCardView is the separate map
     * container.
     */
    private final CardView leftWidgetsCardView;
    private final CardView rightWidgetsCardView;
    private final ConstraintLayout bottomWidgetsView;
    private final CardView mapCardView;

    /**
     * Host views for the centre widgets, which have no position cycling and are always built with
     * position 0.
     */
    private final ConstraintLayout centerBottomWidgetsView;
    private final ConstraintLayout centerTopWidgetsView;

    /**
     * Top-bar icons: the settings icon opens WidgetsSettings, the two lock icons toggle
     * lockScreen, and screen_lock is the view shown while locked.
     */
    private final AppCompatImageView main_settings_icon;
    private final AppCompatImageView main_lock_icon;
    private final AppCompatImageView main_lock_icon2;
    private final ConstraintLayout screen_lock;

    /**
     * Panel titles and their backgrounds. The backgrounds also act as tap targets, and they switch
     * between the selected and unselected drawables to show controller focus.
     */
    private final AppCompatTextView leftWidgetTitle;
    private final AppCompatTextView rightWidgetTitle;
    private final ConstraintLayout left_title_background;
    private final ConstraintLayout right_title_background;

    /**
     * Enter icons next to the titles show whether the focused widget accepts controller actions.
     * They switch to the minus-key drawable while keys are being forwarded into that widget.
     */
    private final AppCompatImageView rightWidgetTitleEnterIcon;
    private final AppCompatImageView leftWidgetTitleEnterIcon;

    /**
     * Position indicators and arrows, redrawn by setLeftPanelPositionIndicator and
     * setRightPanelPositionIndicator. The right panel's arrow boxes are both the tap targets and
     * the views that buttonPressCallback animates on the button path.
     */
    private final AppCompatImageView panel_right_position_indicator;
    private final AppCompatImageView panel_left_position_indicator;
    private final AppCompatImageView leftWidgetLeftArrow;
    private final AppCompatImageView leftWidgetRightArrow;
    private final AppCompatImageView rightWidgetUpArrow;
    private final AppCompatImageView rightWidgetDownArrow;
    private final ConstraintLayout rightWidgetUpArrowBox;
    private final ConstraintLayout rightWidgetDownArrowBox;


    /**
     * Toggled only by lockScreen. It is true while screen_lock is visible and the settings icon,
     * the first lock icon and the bottom menu are hidden.
     */
    private boolean screenIsLocked=false;

    private WidgetManagerPreferences widgetPreferences;

    /**
     * Created on first use rather than in the constructor, then shared by every position read and
     * write. The constructor's indicator setup is normally the first caller.
     */
    public WidgetManagerPreferences getWidgetPreferences() {
        if (widgetPreferences == null) {
            widgetPreferences = new WidgetManagerPreferences(modulesController.getPreferencesHelper());
        }
        return widgetPreferences;
    }

    private List<WidgetData> widgetList;

    /**
     * Built once from WidgetData.getWidgetList and cached. Later calls return the same reference.
     */
    public List<WidgetData> getWidgetList() {
        if (widgetList == null) {
            widgetList = WidgetData.getWidgetList(modulesController);
        }
        return widgetList;
    }
    /**
     * Built in the constructor with this manager as the key receiver. getInView adds it to the
     * controller manager and unloadView removes it, so keys reach onKeyPress only between those
     * two calls.
     */
    private final ControllerListener controllerListener;


    public WidgetsManager(ModulesController modulesController) {

        this.modulesController = modulesController;
        // Views are looked up from the main view root supplied by ModulesController. This manager
        // does not inflate them.
        leftWidgetsCardView = (CardView) modulesController.getMainViewRoot().findViewById(R.id.left_widget_container);
        rightWidgetsCardView = (CardView) modulesController.getMainViewRoot().findViewById(R.id.right_widget_container);
        bottomWidgetsView = (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.bottom);
        // The map container comes from ModulesController directly rather than from a lookup in the
        // view root.
        mapCardView = (CardView)  modulesController.getMapViewContainer();

        centerBottomWidgetsView = (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.center_bottom);
        centerTopWidgetsView = (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.center_top);

        main_settings_icon = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.main_settings_icon);
        main_lock_icon = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.main_lock_icon);
        main_lock_icon2 = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.main_lock_icon2);
        screen_lock = (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.screen_lock);

        // Swiping the right panel area from left to right shows the previous position, and from
        // right to left shows the next one. Both pass swipe=true, which selects the horizontal
        // slide animations.
        ViewSwipeDetector rightWidgetSwipe = new ViewSwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.right));
        rightWidgetSwipe.setOnSwipeListener((view, ste) -> {
            if (ste== ViewSwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousRightWidget(true);
            } else if (ste== ViewSwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
               NextRightWidget(true);
            }
        });

        // The left panel has two swipe zones, the panel body and its top strip, and both are wired
        // identically.
        ViewSwipeDetector bottomLeftWidgetSwipe = new ViewSwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.left));
        bottomLeftWidgetSwipe.setOnSwipeListener((view, ste) -> {
            if (ste== ViewSwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousLeftWidget(true);
            } else if (ste== ViewSwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
                NextLeftWidget(true);
            }
        });
        ViewSwipeDetector topLeftWidgetSwipe = new ViewSwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.left_top));
        topLeftWidgetSwipe.setOnSwipeListener((view, ste) -> {
            if (ste== ViewSwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousLeftWidget(true);
            } else if (ste== ViewSwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
                NextLeftWidget(true);
            }
        });

        leftWidgetTitle = (AppCompatTextView) modulesController.getMainViewRoot().findViewById(R.id.left_title);
        rightWidgetTitle = (AppCompatTextView)  modulesController.getMainViewRoot().findViewById(R.id.right_title);

        left_title_background = (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.left_top_center);
        right_title_background= (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.right_top_center);
        rightWidgetTitleEnterIcon = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.right_title_enter_icon);
        leftWidgetTitleEnterIcon = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.left_title_enter_icon);

        panel_right_position_indicator = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.panel_right_position_indicator);
        panel_left_position_indicator = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.panel_left_position_indicator);

        leftWidgetLeftArrow = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.left_arrow_button);
        leftWidgetRightArrow = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.right_arrow_button);
        rightWidgetUpArrow = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.right_pannel_left_arrow_button);
        rightWidgetDownArrow = (AppCompatImageView) modulesController.getMainViewRoot().findViewById(R.id.right_panel_right_arrow_button);

        rightWidgetUpArrowBox  = (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.right_bottom_left);
        rightWidgetDownArrowBox   = (ConstraintLayout)  modulesController.getMainViewRoot().findViewById(R.id.right_bottom_right);

        ConstraintLayout left_top_left = (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.left_top_left);
        ConstraintLayout left_top_right= (ConstraintLayout) modulesController.getMainViewRoot().findViewById(R.id.left_top_right);



        // Tapping a title advances that panel to its next position. The field is tested directly,
        // so the tap does nothing while that slot is still empty.
        left_title_background.setOnClickListener(view -> buttonPressCallback(() -> {
            if (LoadedLeftWidget!=null) {
                NextLeftWidget(false);
            }
        }, left_title_background));
        right_title_background.setOnClickListener(view -> buttonPressCallback(() -> {
            if (LoadedRightWidget!=null) {
                NextRightWidget(false);
            }
        }, right_title_background));


        // Draws both indicators from the saved positions before any widget is loaded, so the
        // arrows match the stored state from the start.
        setLeftPanelPositionIndicator(getWidgetPreferences().getLeftWidgetPosition());
        setRightPanelPositionIndicator(getWidgetPreferences().getRightWidgetPosition());

        // On the right panel the up box moves forward and the down box moves back. On the left
        // panel the left box moves back and the right box moves forward. All four run as button
        // presses (swipe=false).
        rightWidgetUpArrowBox.setOnClickListener(view -> NextRightWidget(false));
        rightWidgetDownArrowBox.setOnClickListener(view -> PreviousRightWidget(false));

        left_top_left.setOnClickListener(view -> PreviousLeftWidget(false));
        left_top_right.setOnClickListener(view -> NextLeftWidget(false));

        // The listener is only constructed here; getInView registers it.
        controllerListener = new ControllerListener(
                ControllerListener.priority.viewRoot, this,
                false,false,false,true,350,350,350);







        // Settings and lock icons run their action through buttonPressCallback, which receives the
        // icon to animate along with the action.
        main_settings_icon.setOnClickListener(view -> buttonPressCallback(this::showMainSettingsScreen, main_settings_icon));


        main_lock_icon.setOnClickListener(view -> buttonPressCallback(this::lockScreen, main_lock_icon));
        // A short tap on the second lock icon only shows a toast pointing to the long press. The
        // long press toggles the lock and returns true, so Android treats the long click as
        // consumed.
        main_lock_icon2.setOnClickListener(view -> Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.map_lock_button_long_press_unlock),Toast.LENGTH_LONG).show());
        main_lock_icon2.setOnLongClickListener(view -> {
            buttonPressCallback(this::lockScreen,main_lock_icon2);
            return true;});


    }
    /**
     * Toggles the lock. Locking shows screen_lock and hides the settings icon, the first lock icon
     * and the bottom menu; unlocking reverses all of this. In landscape it also rewrites the
     * vertical weights of left_top in main_view and right_top in right: tablets go from 9 to 8 on
     * lock and back to 9, and phones go from 10 to 9 and back to 10. Portrait changes no weights.
     * If screen_lock is absent from the layout, nothing happens and screenIsLocked stays
     * unchanged.
     */
    private void lockScreen(){
        if (screen_lock!=null) {
           if (screenIsLocked){
                screenIsLocked=false;
                screen_lock.setVisibility(View.GONE);
                if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {
                        // Each ConstraintSet is cloned from the current layout before its weight
                        // is set. applyTo therefore changes only that one weight and keeps every
                        // other constraint.
                        ConstraintSet set1 = new ConstraintSet();
                        ConstraintLayout mainLayout1 = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                        set1.clone(mainLayout1);
                        set1.setVerticalWeight(R.id.left_top, 9f);
                        set1.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));

                        ConstraintSet set2 = new ConstraintSet();
                        ConstraintLayout mainLayout2 = modulesController.getMainViewRoot().findViewById(R.id.right);
                        set2.clone(mainLayout2);
                        set2.setVerticalWeight(R.id.right_top, 9f);
                        set2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                    } else {
                        ConstraintSet set = new ConstraintSet();
                        ConstraintLayout mainLayout1 = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                        set.clone(mainLayout1);
                        set.setVerticalWeight(R.id.left_top, 10f);
                        set.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));

                        ConstraintSet set3 = new ConstraintSet();
                        ConstraintLayout mainLayout3 = modulesController.getMainViewRoot().findViewById(R.id.right);
                        set3.clone(mainLayout3);
                        set3.setVerticalWeight(R.id.right_top, 10f);
                        set3.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                    }
                }

                main_settings_icon.setVisibility(View.VISIBLE);
                main_lock_icon.setVisibility(View.VISIBLE);
                modulesController.getMenu().setBottomMenuVisibile(true);
            }else{
                screenIsLocked=true;
                screen_lock.setVisibility(View.VISIBLE);
               if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                   if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {
                       ConstraintSet set1 = new ConstraintSet();
                       ConstraintLayout mainLayout1 = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                       set1.clone(mainLayout1);
                       set1.setVerticalWeight(R.id.left_top, 8f);
                       set1.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));

                       ConstraintSet set2 = new ConstraintSet();
                       ConstraintLayout mainLayout2 = modulesController.getMainViewRoot().findViewById(R.id.right);
                       set2.clone(mainLayout2);
                       set2.setVerticalWeight(R.id.right_top, 8f);
                       set2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                   } else {
                       ConstraintSet set = new ConstraintSet();
                       ConstraintLayout mainLayout1 = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                       set.clone(mainLayout1);
                       set.setVerticalWeight(R.id.left_top, 9f);
                       set.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));

                       ConstraintSet set3 = new ConstraintSet();
                       ConstraintLayout mainLayout3 = modulesController.getMainViewRoot().findViewById(R.id.right);
                       set3.clone(mainLayout3);
                       set3.setVerticalWeight(R.id.right_top, 9f);
                       set3.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                   }
               }

                // main_lock_icon2 is not touched here, and its long press calls this same toggle.
                main_settings_icon.setVisibility(View.INVISIBLE);
                main_lock_icon.setVisibility(View.INVISIBLE);
               modulesController.getMenu().setBottomMenuVisibile(false);
            }
        }
    }

    /**
     * In landscape, gives the bottom slot a vertical weight of 2 in main_view and sets left_top
     * and right_top to 8 on tablets or 9 on phones. These top values match the ones lockScreen
     * applies when locking. Portrait layouts, and layouts without the bottom view, are left alone.
     */
    public void hideBottomSlot(){
        if (bottomWidgetsView!=null) {
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {

                    ConstraintSet set1 = new ConstraintSet();
                    ConstraintLayout mainLayout1 = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                    set1.clone(mainLayout1);
                    set1.setVerticalWeight(R.id.bottom, 2f);
                    set1.setVerticalWeight(R.id.left_top, 8f);
                    set1.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));

                    ConstraintSet set2 = new ConstraintSet();
                    ConstraintLayout mainLayout2 = modulesController.getMainViewRoot().findViewById(R.id.right);
                    set2.clone(mainLayout2);
                    set2.setVerticalWeight(R.id.right_top, 8f);
                    set2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                } else {
                    ConstraintSet set = new ConstraintSet();
                    ConstraintLayout mainLayout1 = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                    set.clone(mainLayout1);
                    set.setVerticalWeight(R.id.bottom, 2f);
                    set.setVerticalWeight(R.id.left_top, 9f);
                    set.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));

                    ConstraintSet set3 = new ConstraintSet();
                    ConstraintLayout mainLayout3 = modulesController.getMainViewRoot().findViewById(R.id.right);
                    set3.clone(mainLayout3);
                    set3.setVerticalWeight(R.id.right_top, 9f);
                    set3.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                }
            }
        }
    }
    /**
     * Counterpart of hideBottomSlot: sets the bottom weight to 16 and the top weights to 9 on
     * tablets or 10 on phones, the same top values lockScreen restores on unlock.
     * getLoadedBottomWidget calls modulesController.requestHomeShowBottomSlot before it builds a
     * bottom widget whose type is not empty.
     */
    public void showBottomSlot(){
        if (bottomWidgetsView!=null) {
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {

                    ConstraintSet set1 = new ConstraintSet();
                    ConstraintLayout mainLayout1 = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                    set1.clone(mainLayout1);
                    set1.setVerticalWeight(R.id.bottom, 16f);
                    set1.setVerticalWeight(R.id.left_top, 9f);
                    set1.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));

                    ConstraintSet set2 = new ConstraintSet();
                    ConstraintLayout mainLayout2 = modulesController.getMainViewRoot().findViewById(R.id.right);
                    set2.clone(mainLayout2);
                    set2.setVerticalWeight(R.id.right_top, 9f);
                    set2.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                } else {
                    ConstraintSet set = new ConstraintSet();
                    ConstraintLayout mainLayout1 = modulesController.getMainViewRoot().findViewById(R.id.main_view);
                    set.clone(mainLayout1);
                    set.setVerticalWeight(R.id.bottom, 16f);
                    set.setVerticalWeight(R.id.left_top, 10f);
                    set.applyTo(modulesController.getMainViewRoot().findViewById(R.id.main_view));

                    ConstraintSet set3 = new ConstraintSet();
                    ConstraintLayout mainLayout3 = modulesController.getMainViewRoot().findViewById(R.id.right);
                    set3.clone(mainLayout3);
                    set3.setVerticalWeight(R.id.right_top, 10f);
                    set3.applyTo(modulesController.getMainViewRoot().findViewById(R.id.right));
                }
            }
        }
    }

    /**
     * Resumes each loaded widget that reports it is not yet resumed. Slots are tested through
     * their fields rather than the getters, so a slot that was never loaded stays empty instead of
     * being created here. The isResumed check prevents a second onResume on the same widget.
     */
    public void onResume(){
        if (LoadedLeftWidget!=null){
            if (!getLoadedLeftWidget().isResumed()){
                getLoadedLeftWidget().onResume();
            }
        }
        if (LoadedRightWidget!=null){
            if (!getLoadedRightWidget().isResumed()){
                getLoadedRightWidget().onResume();
            }
        }
        if (LoadedCenterBottomWidget!=null){
            if (!getLoadedCenterBottomWidget().isResumed()){
                getLoadedCenterBottomWidget().onResume();
            }
        }
        if (LoadedBottomWidget!=null){
            if (!getLoadedBottomWidget().isResumed()){
                getLoadedBottomWidget().onResume();
            }
        }
        if (LoadedCenterTopWidget!=null){
            if (!getLoadedCenterTopWidget().isResumed()){
                getLoadedCenterTopWidget().onResume();
            }
        }

        Log.v("DMDCheck", "Home Manager On Resume");
    }
    /**
     * Mirror of onResume: each loaded and resumed widget is paused and then taken out of
     * controller locked mode. This manager's own focus and lock flags are not reset here;
     * unloadView does that through exitLockMode.
     */
    public void onPause(){

        if (LoadedLeftWidget!=null){
            if (getLoadedLeftWidget().isResumed()){
                getLoadedLeftWidget().onPause();
                getLoadedLeftWidget().exitControllerLockedMode();
            }
        }
        if (LoadedRightWidget!=null){
            if (getLoadedRightWidget().isResumed()){
                getLoadedRightWidget().onPause();
                getLoadedRightWidget().exitControllerLockedMode();
            }
        }
        if (LoadedCenterBottomWidget!=null){
            if (getLoadedCenterBottomWidget().isResumed()){
                getLoadedCenterBottomWidget().onPause();
                getLoadedCenterBottomWidget().exitControllerLockedMode();
            }
        }
        if (LoadedBottomWidget!=null){
            if (getLoadedBottomWidget().isResumed()){
                getLoadedBottomWidget().onPause();
                getLoadedBottomWidget().exitControllerLockedMode();
            }
        }
        if (LoadedCenterTopWidget!=null){
            if (getLoadedCenterTopWidget().isResumed()){
                getLoadedCenterTopWidget().onPause();
                getLoadedCenterTopWidget().exitControllerLockedMode();
            }
        }

        Log.v("DMDCheck", "Home Manager On Pause");
    }
    /**
     * Tears down the visible state but keeps the widgets. It removes the settings view if one is
     * open, pauses every loaded widget regardless of isResumed, takes the left and right widgets
     * out of locked mode, removes the listener, clears focus through exitLockMode, and pauses the
     * map once mapCreated is set. The Loaded fields are kept, so the next getInView resumes the
     * same instances instead of building new ones.
     */
    public void unloadView(){


        if (widgetsSettings !=null){
            widgetsSettings.removeView();
        }

        if (LoadedLeftWidget!=null){
            getLoadedLeftWidget().onPause();
            getLoadedLeftWidget().exitControllerLockedMode();
        }
        if (LoadedRightWidget!=null){
            getLoadedRightWidget().onPause();
            getLoadedRightWidget().exitControllerLockedMode();
        }
        if (LoadedCenterBottomWidget!=null){
            getLoadedCenterBottomWidget().onPause();
        }
        if (LoadedBottomWidget!=null){
            getLoadedBottomWidget().onPause();
        }
        if (LoadedCenterTopWidget!=null){
            getLoadedCenterTopWidget().onPause();
        }
        modulesController.getControllerManager().removeListener(controllerListener);
        exitLockMode();

        if (modulesController.mapCreated){modulesController.getMap().getMapInstance().onPauseMap();}

        Log.v("DMDCheck", "Home Manager Unload View");

    }
    /**
     * Brings every slot into view. A slot without a widget is made visible and built; a slot that
     * already has one is resumed. The listener is added last, so keys arrive only after all slots
     * exist. showMainSettingsScreen clears every slot before calling this, which forces a full
     * rebuild.
     */
    public void getInView(){


        if (LoadedLeftWidget==null){
            // When the saved left position holds the map, the left card is set GONE. Any other
            // type shows the card and hides the map container.
            if (getWidgetPreferences().getLeftWidgetType(getWidgetPreferences().getLeftWidgetPosition()) == WidgetData.WidgetType.map){
                leftWidgetsCardView.setVisibility(View.GONE);
            }else {
                leftWidgetsCardView.setVisibility(View.VISIBLE);
                mapCardView.setVisibility(View.INVISIBLE);
            }
            loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, getWidgetPreferences().getLeftWidgetPosition());
        }else{
            // An existing left widget is resumed with the map container hidden, whatever its type.
            mapCardView.setVisibility(View.INVISIBLE);
            getLoadedLeftWidget().onResume();
        }

        if (LoadedRightWidget==null){
            rightWidgetsCardView.setVisibility(View.VISIBLE);
            loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, getWidgetPreferences().getRightWidgetPosition());
        }else{
            getLoadedRightWidget().onResume();
        }
        if (LoadedCenterTopWidget==null){
            centerTopWidgetsView.setVisibility(View.VISIBLE);
            // loadWidgetByPosition does not read the position argument for the centre slots; the
            // widget is always built with position 0.
            loadWidgetByPosition(WidgetData.WidgetPanels.center_top, 1);
        }else{
            getLoadedCenterTopWidget().onResume();
        }
        if (LoadedCenterBottomWidget ==null){
            centerBottomWidgetsView.setVisibility(View.VISIBLE);
            loadWidgetByPosition(WidgetData.WidgetPanels.center_bottom, 1);
        }else{
            getLoadedCenterBottomWidget().onResume();
        }
        if (LoadedBottomWidget ==null){
            // The bottom slot goes through getLoadedBottomWidget directly instead of
            // loadWidgetByPosition. Building it there also requests the bottom slot whenever its
            // type is not empty.
            bottomWidgetsView.setVisibility(View.VISIBLE);

            getLoadedBottomWidget().loadView();
        }else{
            getLoadedBottomWidget().onResume();
        }
        modulesController.getControllerManager().addListener(controllerListener);
        Log.v("DMDCheck", "Home Manager Load View");

    }
    /**
     * Sets the map card's margins from the left widget card's width. In landscape the side margins
     * are width/20 and the top and bottom margins width/34; in portrait they are width/40 and
     * width/68. For a 680px card that gives 34 and 20 in landscape, and 17 and 10 in portrait.
     * Integer division rounds down, and a width of 0 gives zero margins. The work is posted to the
     * main-thread handler, so the width is read when the post runs, and the map fades in
     * afterwards.
     */
    public void mapAdjustment() {
        if (mapCardView!=null) {
            modulesController.getMainThreadHandler().post(() -> {
                if (mapCardView.getResources().getBoolean(R.bool.is_landscape)) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mapCardView.getLayoutParams();
                    int vertical = leftWidgetsCardView.getWidth() / 34;
                    marginLayoutParams.leftMargin = leftWidgetsCardView.getWidth() / 20;
                    marginLayoutParams.topMargin = vertical;
                    marginLayoutParams.rightMargin = leftWidgetsCardView.getWidth() / 20;
                    marginLayoutParams.bottomMargin = vertical;
                    mapCardView.setLayoutParams(marginLayoutParams);
                    viewFadeIn(mapCardView);
                } else {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mapCardView.getLayoutParams();
                    int vertical = leftWidgetsCardView.getWidth() / 68;
                    marginLayoutParams.leftMargin = leftWidgetsCardView.getWidth() / 40;
                    marginLayoutParams.topMargin = vertical;
                    marginLayoutParams.rightMargin = leftWidgetsCardView.getWidth() / 40;
                    marginLayoutParams.bottomMargin = vertical;
                    mapCardView.setLayoutParams(marginLayoutParams);
                    viewFadeIn(mapCardView);
                }
            });
        }
    }


    /**
     * Current widget of each slot, where null means nothing is built there. Code that must not
     * create a widget tests the field; the getter builds one on demand.
     */
    private Widget LoadedLeftWidget;
    /**
     * Returns "none" for an empty slot instead of creating a widget just to read its name.
     */
    public String getLeftWidgetName(){
        if (LoadedLeftWidget==null){
            return "none";
        }else{
            return LoadedLeftWidget.getWidgetShortName();
        }
    }
    /**
     * Builds the left widget from the type saved for the current left position, passing that
     * position and the left card as its container. loadWidgetByPosition saves the new position and
     * nulls the field before calling this, so the rebuilt widget matches the new position.
     */
    private Widget getLoadedLeftWidget(){
        if (LoadedLeftWidget==null){
            LoadedLeftWidget = WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getLeftWidgetType(getWidgetPreferences().getLeftWidgetPosition()), WidgetData.WidgetPanels.left_panel, getWidgetPreferences().getLeftWidgetPosition(),leftWidgetsCardView);
        }
        return LoadedLeftWidget;
    }


    private Widget LoadedRightWidget;
    public String getRightWidgetName(){
        if (LoadedRightWidget==null){
            return "none";
        }else{
            return LoadedRightWidget.getWidgetShortName();
        }
    }
    /**
     * Same lazy build for the right panel, using the right position and the right card.
     */
    private Widget getLoadedRightWidget(){
        if (LoadedRightWidget==null){
            LoadedRightWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getRightWidgetType(getWidgetPreferences().getRightWidgetPosition()), WidgetData.WidgetPanels.right_panel, getWidgetPreferences().getRightWidgetPosition(),rightWidgetsCardView);
        }
        return LoadedRightWidget;
    }
    private Widget LoadedCenterTopWidget;
    /**
     * Centre widgets read one saved type each and are built with position 0; they have no position
     * cycling.
     */
    private Widget getLoadedCenterTopWidget(){
        if (LoadedCenterTopWidget==null){
            LoadedCenterTopWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getCenterTopWidgetType(), WidgetData.WidgetPanels.center_top,0,centerTopWidgetsView);
        }
        return LoadedCenterTopWidget;
    }
    private Widget LoadedCenterBottomWidget;
    private Widget getLoadedCenterBottomWidget(){
        if (LoadedCenterBottomWidget==null){
            LoadedCenterBottomWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getCenterBottomWidgetType(), WidgetData.WidgetPanels.center_bottom,0,centerBottomWidgetsView);
        }
        return LoadedCenterBottomWidget;
    }
    private Widget LoadedBottomWidget;
    /**
     * Public lazy getter for the bottom widget. Before building, it calls
     * requestHomeShowBottomSlot when the saved type is not empty; the empty type is built without
     * that request.
     */
    public Widget getLoadedBottomWidget(){
        if (LoadedBottomWidget==null){
            if (getWidgetPreferences().getBottomWidgetType()  != WidgetData.WidgetType.empty){
                modulesController.requestHomeShowBottomSlot();
            }
            LoadedBottomWidget= WidgetData.getWidgetByPrefValue(modulesController,getWidgetPreferences().getBottomWidgetType(), WidgetData.WidgetPanels.bottom,0,bottomWidgetsView);
        }
        return LoadedBottomWidget;
    }



    /**
     * Advances the right panel: position+1 wraps past 3 to 1, so 3 becomes 1. A swipe slides the
     * card out to the left and the new widget in from the right. A button press first animates the
     * up arrow box, then slides the card out and in vertically. The target is computed from
     * preferences now, but it is saved only when the slide-out callback runs loadWidgetByPosition.
     * Two calls made before that callback therefore both start from the same stored position.
     */
    private void NextRightWidget(boolean swipe){
        if (rightWidgetsCardView!=null){
            int nextPosition = getWidgetPreferences().getRightWidgetPosition()+1;
            if (nextPosition>3){nextPosition=1;}
            if (swipe){
                int finalNextPosition = nextPosition;
                viewSlideOutLeftCallback(rightWidgetsCardView, () -> {
                    loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, finalNextPosition);
                    viewSlideInRight2(rightWidgetsCardView);
                    // After the swap, a focused right panel refreshes its enter icon for the new
                    // widget. The icon shows the enter-key drawable if that widget has controller
                    // actions, and is hidden otherwise.
                    if (activeControllerFocus == controllerFocus.rightWidget){
                        if (getLoadedRightWidget().getGotControllerActions()){
                            rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                            rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                        }else{
                            rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }else{
                int finalNextPosition1 = nextPosition;
                buttonPressCallback(() -> {
                    viewSlideOutUpCallback(rightWidgetsCardView, () -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, finalNextPosition1);
                        viewSlideInUp(rightWidgetsCardView);
                        if (activeControllerFocus == controllerFocus.rightWidget){
                            if (getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            }else{
                                rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }, rightWidgetUpArrowBox);
            }
        }
    }
    /**
     * Moves the right panel back: position-1 below 1 wraps to 3, so 1 becomes 3. Swipes slide the
     * card out to the right and in from the left. Button presses animate the down arrow box and
     * slide the card downward. Apart from direction and animation, this works like
     * NextRightWidget.
     */
    private void PreviousRightWidget(boolean swipe){
        if (rightWidgetsCardView!=null){
            int previousPosition = getWidgetPreferences().getRightWidgetPosition()-1;
            if (previousPosition<1){previousPosition=3;}
            if (swipe){
                int finalPreviousPosition = previousPosition;
                viewSlideOutRightCallback(rightWidgetsCardView, () -> {
                    loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, finalPreviousPosition);
                    viewSlideInLeft2(rightWidgetsCardView);
                    if (activeControllerFocus == controllerFocus.rightWidget){
                        if (getLoadedRightWidget().getGotControllerActions()){
                            rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                            rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                        }else{
                            rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }else{
                int finalPreviousPosition1 = previousPosition;
                buttonPressCallback(() -> {
                    viewSlideOutDownCallback(rightWidgetsCardView, () -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, finalPreviousPosition1);
                        viewSlideInDown(rightWidgetsCardView);
                        if (activeControllerFocus == controllerFocus.rightWidget){
                            if (getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            }else{
                                rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }, rightWidgetDownArrowBox);
            }
        }
    }
    /**
     * Left-panel counterpart of NextRightWidget, with the same wrap from 3 to 1. Both paths slide
     * the card out to the left, and the button path first plays the press animation on the right
     * arrow. The card slides back in only when the new position is not the map, because
     * loadWidgetByPosition sets the card GONE for a map position.
     */
    private void NextLeftWidget(boolean swipe){
        if (leftWidgetsCardView!=null){
            int nextPosition = getWidgetPreferences().getLeftWidgetPosition()+1;
            if (nextPosition>3){nextPosition=1;}
            if (swipe){
                int finalNextPosition = nextPosition;
                viewSlideOutLeftCallback(leftWidgetsCardView, () -> {
                    loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, finalNextPosition);

                    if (getWidgetPreferences().getLeftWidgetType(finalNextPosition)!= WidgetData.WidgetType.map) {
                        viewSlideInRight2(leftWidgetsCardView);
                    }
                    if (activeControllerFocus == controllerFocus.leftWidget){

                        if (getLoadedLeftWidget().getGotControllerActions()){
                            leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                            leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                        }else{
                            leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }else{
                int finalNextPosition1 = nextPosition;
                buttonPressCallback(() -> {
                    viewSlideOutLeftCallback(leftWidgetsCardView, () -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, finalNextPosition1);
                        if (getWidgetPreferences().getLeftWidgetType(finalNextPosition1)!= WidgetData.WidgetType.map) {
                            viewSlideInRight2(leftWidgetsCardView);
                        }
                        if (activeControllerFocus == controllerFocus.leftWidget){
                            if (getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            }else{
                                leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }, leftWidgetRightArrow);
            }
        }
    }
    /**
     * Left-panel counterpart of PreviousRightWidget: 1 wraps to 3, and both paths slide the card
     * out to the right. Unless the new position holds the map, the card slides back in from the
     * left. The button path animates the left arrow first.
     */
    private void PreviousLeftWidget(boolean swipe){
        if (leftWidgetsCardView!=null){
            int previousPosition = getWidgetPreferences().getLeftWidgetPosition()-1;
            if (previousPosition<1){previousPosition=3;}
            if (swipe){
                int finalPreviousPosition = previousPosition;
                viewSlideOutRightCallback(leftWidgetsCardView, () -> {
                    loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, finalPreviousPosition);
                    if (getWidgetPreferences().getLeftWidgetType(finalPreviousPosition)!= WidgetData.WidgetType.map) {

                        viewSlideInLeft2(leftWidgetsCardView);
                    }
                    if (activeControllerFocus == controllerFocus.leftWidget){
                        if (getLoadedLeftWidget().getGotControllerActions()){
                            leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                            leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                        }else{
                            leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }else{
                int finalPreviousPosition1 = previousPosition;
                buttonPressCallback(() -> {
                    viewSlideOutRightCallback(leftWidgetsCardView, () -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, finalPreviousPosition1);
                        if (getWidgetPreferences().getLeftWidgetType(finalPreviousPosition1)!= WidgetData.WidgetType.map) {
                            viewSlideInLeft2(leftWidgetsCardView);
                        }
                        if (activeControllerFocus == controllerFocus.leftWidget){
                            if (getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            }else{
                                leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }, leftWidgetLeftArrow);
            }
        }
    }

    /**
     * For positions 1 to 3, shows the matching indicator image and swaps the arrow drawables: at
     * position 1 the down arrow uses its disabled image, and at position 3 the up arrow does. Only
     * the images change; the click handlers still wrap around. Any other value leaves all three
     * images as they were.
     */
    private void setRightPanelPositionIndicator(int position){
        switch (position){
            case 1:
                panel_right_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_1);
                rightWidgetDownArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_down_disabled);
                rightWidgetUpArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_up);
                break;
            case 2:
                panel_right_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_2);
                rightWidgetDownArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_down);
                rightWidgetUpArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_up);
                break;
            case 3:
                panel_right_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_3);
                rightWidgetDownArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_down);
                rightWidgetUpArrow.setImageResource(R.drawable.home_panels_icon_arrow_darker_up_disabled);
                break;
            default:

        }
    }
    /**
     * Same pattern for the left panel: the left arrow shows its disabled image at position 1, and
     * the right arrow at position 3. Values outside 1 to 3 change nothing.
     */
    private void setLeftPanelPositionIndicator(int position){
        switch (position){
            case 1:
                panel_left_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_1);
                leftWidgetLeftArrow.setImageResource(R.drawable.home_panels_icon_arrow_left_darker_disabled);
                leftWidgetRightArrow.setImageResource(R.drawable.home_panels_icon_arrow_right_darker);
                break;
            case 2:
                panel_left_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_2);
                leftWidgetLeftArrow.setImageResource(R.drawable.home_panels_icon_arrow_left_darker);
                leftWidgetRightArrow.setImageResource(R.drawable.home_panels_icon_arrow_right_darker);
                break;
            case 3:
                panel_left_position_indicator.setImageResource(R.drawable.home_panels_selection_indicator_3);
                leftWidgetLeftArrow.setImageResource(R.drawable.home_panels_icon_arrow_left_darker);
                leftWidgetRightArrow.setImageResource(R.drawable.home_panels_icon_arrow_right_darker_disabled);
                break;
            default:

        }

    }


    /**
     * Swaps the widget in one slot. For left and right, it first redraws the indicator and saves
     * the position, because the getter reads the saved position when it rebuilds. It then removes
     * the old widget's view and nulls the field so the getter creates a fresh instance, loads that
     * instance, and uses its short name as the title. Centre and bottom slots only rebuild from
     * their saved type; the position argument is ignored for them.
     */
    public void loadWidgetByPosition(WidgetData.WidgetPanels widgetPanel, int postition){

        switch (widgetPanel){
            case right_panel:
                setRightPanelPositionIndicator(postition);
                getWidgetPreferences().setRightWidgetPosition(postition);
                if (LoadedRightWidget!=null){
                    getLoadedRightWidget().removeView();
                    LoadedRightWidget=null;
                }

                getLoadedRightWidget().loadView();
                rightWidgetTitle.setText(getLoadedRightWidget().getWidgetShortName());
                break;
            case left_panel:
                // The map container is hidden before the swap. A map position then sets the left
                // card GONE and leaves the map hidden within this method.
                mapCardView.setVisibility(View.INVISIBLE);
                setLeftPanelPositionIndicator(postition);
                getWidgetPreferences().setLeftWidgetPosition(postition);
                if (LoadedLeftWidget!=null){
                    getLoadedLeftWidget().removeView();
                    LoadedLeftWidget=null;
                }
                if (getWidgetPreferences().getLeftWidgetType(postition)== WidgetData.WidgetType.map){
                    leftWidgetsCardView.setVisibility(View.GONE);
                }else {
                    leftWidgetsCardView.setVisibility(View.VISIBLE);
                    mapCardView.setVisibility(View.INVISIBLE);
                }
                getLoadedLeftWidget().loadView();
                leftWidgetTitle.setText(getLoadedLeftWidget().getWidgetShortName());
                break;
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

                // Rebuilding through getLoadedBottomWidget means a non-empty bottom type repeats
                // the request to show the bottom slot.
                getLoadedBottomWidget().loadView();
                break;
            default:
                break;
        }

    }


    /**
     * Records which panel receives controller navigation; none means neither title is highlighted.
     */
    private enum controllerFocus{
        none,
        leftWidget,
        rightWidget
    }

    /**
     * When true, every key except the exit keys goes straight to the focused widget's onKeyPress.
     * It is set only inside the enter handler's press callback and cleared by exitLockMode.
     */
    boolean controllerLockedToWidget=false;
    private controllerFocus activeControllerFocus=controllerFocus.none;
    /**
     * Routes each key according to the focus state. With a panel focused and locked, the exit keys
     * (zoomOut, lostFocus, back, right_long, left_long) leave locked mode and every other key is
     * forwarded to that widget. With a panel focused but unlocked, keys cycle that panel, switch
     * or drop focus, or enter locked mode. With no focus, keys pick a panel or toggle the screen
     * lock.
     */
    @Override
    public void onKeyPress(ControllerManager.controllerKeys key) {
        Log.v("KeyPress","Key: "+key);
        if (activeControllerFocus== controllerFocus.rightWidget){
           if (controllerLockedToWidget){
                    // Exit keys leave locked mode only when the widget reports controller actions.
                    // Otherwise the key is ignored and the lock stays in place.
                    if ((key== ControllerManager.controllerKeys.zoomOut)||(key== ControllerManager.controllerKeys.lostFocus)||(key== ControllerManager.controllerKeys.back)||(key== ControllerManager.controllerKeys.right_long)||(key== ControllerManager.controllerKeys.left_long)){
                        if (getLoadedRightWidget().getGotControllerActions()){
                            getLoadedRightWidget().exitControllerLockedMode();
                            exitLockMode();
                        }
                    }else{
                        // Every other key is passed to the widget unchanged, including the arrows
                        // and enter.
                        LoadedRightWidget.onKeyPress(key);
                    }
           }else {
                switch (key){
                    // On the right panel, up moves forward and down moves back, matching the arrow
                    // boxes.
                    case down:
                        PreviousRightWidget(false);
                        break;
                    case up:
                        NextRightWidget(false);
                        break;
                    case right:
                    case left:
                        // With more than five controller keys, left or right moves focus to the
                        // left panel and shows its enter icon when that widget has controller
                        // actions. The break sits inside the if, so with fewer keys execution
                        // continues into the cases below.
                        if (CONTROLLER_KEY_NUMBER()>5){
                            rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            activeControllerFocus = controllerFocus.leftWidget;
                            right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                            left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_selected);
                            if (getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            }
                            break;
                        }
                        // Without enough keys to switch panels, drop the focus instead
                    case zoomOut:
                    case lostFocus:
                    case back:
                    case right_long:
                        // Dropping focus clears both title highlights and hides the right enter
                        // icon. controllerLockedToWidget is already false on this path.
                        rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.none;
                        right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                        left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                        break;
                    case enter:
                        // Locking happens inside the press-animation callback, so keys that arrive
                        // before the callback runs are still handled as unlocked. The enter icon
                        // then switches to the minus-key drawable.
                        if (getLoadedRightWidget().getGotControllerActions()){
                            if (!controllerLockedToWidget){
                                buttonPressCallback(() -> {
                                    controllerLockedToWidget = true;
                                    getLoadedRightWidget().enterControllerLockedMode();
                                    rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_minus_key);
                                }, rightWidgetTitleEnterIcon);
                            }

                        }
                        break;
                    case left_long:
                        // left_long calls exitControllerLockedMode on the widget and then clears
                        // all focus through exitLockMode, even though the panel is not locked on
                        // this path.
                        getLoadedRightWidget().exitControllerLockedMode();
                        exitLockMode();
                        break;
                }
            }
        } else if (activeControllerFocus== controllerFocus.leftWidget){
           if (controllerLockedToWidget){
               if ((key== ControllerManager.controllerKeys.zoomOut)||(key== ControllerManager.controllerKeys.lostFocus)||(key== ControllerManager.controllerKeys.back)||(key== ControllerManager.controllerKeys.right_long)||(key== ControllerManager.controllerKeys.left_long)){
                   if (getLoadedLeftWidget().getGotControllerActions()){
                       getLoadedLeftWidget().exitControllerLockedMode();
                       exitLockMode();
                   }
               }else{
                   LoadedLeftWidget.onKeyPress(key);
               }
           }else {
                switch (key){
                    case down:
                    case up:
                        // Up or down moves focus to the right panel when there are more than five
                        // keys. With fewer keys, they drop focus; here that is written out in full
                        // rather than reached by falling through.
                        if (CONTROLLER_KEY_NUMBER()>5){
                            leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            activeControllerFocus = controllerFocus.rightWidget;
                            left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                            right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_selected);
                            if (getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                            }
                            break;
                        }
                        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.none;
                        right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                        left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                        break;
                    // Left and right cycle the left panel, matching its arrow buttons.
                    case right:
                        NextLeftWidget(false);
                        break;
                    case left:
                        PreviousLeftWidget(false);
                        break;
                    case zoomOut:
                    case lostFocus:
                    case back:
                    case right_long:
                        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.none;
                        right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                        left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                        break;
                    case enter:
                        // Uses the same deferred locking as the right panel, with the left enter
                        // icon as the animated view.
                        if (getLoadedLeftWidget().getGotControllerActions()){
                            if (!controllerLockedToWidget){
                                buttonPressCallback(() -> {
                                    controllerLockedToWidget = true;
                                    getLoadedLeftWidget().enterControllerLockedMode();
                                    leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_minus_key);
                                }, leftWidgetTitleEnterIcon);
                            }
                        }
                        break;
                    case left_long:
                        getLoadedLeftWidget().exitControllerLockedMode();
                        exitLockMode();
                        break;
                }
            }
        } else {
            // No panel is focused in this branch, because the enum has only three values.
            switch (key){
                case up:
                case down:
                    // With no focus, up or down focuses the right panel only in landscape; in
                    // portrait they do nothing.
                    if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        if (getLoadedRightWidget().getGotControllerActions()){
                            rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                            rightWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                        }else{
                            rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.rightWidget;
                        right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_selected);
                        left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                    }
                    break;
                // Enter is ignored while nothing is focused.
                case enter:
                    break;
                case right:
                // Left or right focuses the left panel in any orientation.
                case left:
                    if (getLoadedLeftWidget().getGotControllerActions()){
                        leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                        leftWidgetTitleEnterIcon.setImageResource(R.drawable.global_controller_enter_key);
                    }else{
                        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    }
                    rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    activeControllerFocus = controllerFocus.leftWidget;
                    right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                    left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_selected);
                    break;
                case zoomOut:
                case back:
                case right_long:
                    // activeControllerFocus is always none in this branch, so only the key count
                    // decides. With exactly four keys, zoomOut, back and right_long call
                    // enterLongOverride on the controller manager. Otherwise they toggle
                    // lockScreen and fall through into the lostFocus case, which hides both enter
                    // icons and clears the highlights.
                    if ((CONTROLLER_KEY_NUMBER()==4)&&(activeControllerFocus== controllerFocus.none)) {
                        modulesController.getControllerManager().enterLongOverride();
                        break;
                    }
                    lockScreen();
                case lostFocus:
                    rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    activeControllerFocus = controllerFocus.none;
                    right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                    left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
                    break;
                // left_long toggles the lock in every key configuration and leaves the focus state
                // as it is.
                case left_long:
                    lockScreen();
                    break;
            }
        }
    }

    @Override
    public void onJoystick(String data) {

    }


    /**
     * Resets all controller presentation and state: both enter icons are hidden, both titles are
     * unselected, the lock flag becomes false and focus becomes none. It does not call
     * exitControllerLockedMode on any widget, so callers that were locked into a widget call that
     * first.
     */
    public void exitLockMode() {
        rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
        right_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
        left_title_background.setBackgroundResource(R.drawable.home_panels_titles_background_unselected);
        controllerLockedToWidget = false;
        activeControllerFocus = controllerFocus.none;
    }

    /**
     * Non-null while the settings screen is open. unloadView removes its view, and the dialog
     * callback sets it back to null.
     */
    private WidgetsSettings widgetsSettings;
    /**
     * Opens WidgetsSettings with a callback. On confirmation, unloadView pauses the widgets and,
     * since widgetsSettings is still set at that point, removes the settings view. The callback
     * then removes each loaded widget's view, nulls all five fields, and calls getInView to build
     * every slot again from the saved preferences. Confirmed or not, the settings reference is
     * dropped afterwards.
     */
    private void showMainSettingsScreen(){

        WidgetDialogInterface c = confirmed -> {
            if (confirmed){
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

                // Nulling the fields is what makes getInView create new widgets instead of
                // resuming the old ones.
                LoadedRightWidget=null;
                LoadedLeftWidget=null;
                LoadedCenterTopWidget=null;
                LoadedCenterBottomWidget=null;
                LoadedBottomWidget=null;


                getInView();
            }
            widgetsSettings=null;

        };
        widgetsSettings =new WidgetsSettings(modulesController,c);



    }
}
