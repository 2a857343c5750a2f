/*
 * Manages the home screen's widget panels: a left and a right panel that each page through three
 * saved positions, plus fixed center top, center bottom and bottom slots. Each slot holds a
 * WidgetWrapper that is built from WidgetManagerPreferences, inflated into its container view and
 * paused or resumed along with the screen. Swipes, arrow taps and controller keys all lead to the
 * Next/Previous methods, and those finish in loadWidgetByPosition, which swaps the wrapper,
 * updates the indicator and title, and saves the new position. When the left slot's saved type is
 * map, the shared map card is shown in place of the left card. Controller input is a small state
 * machine of panel focus and a lock mode that forwards keys to the focused widget.
 */
package com.renvaren.dmd2launcher.NEW.Home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetDialogInterface;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.NEW.Utility.SwipeDetector;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetsManager implements KeyPressInterface {
    /**
     * Which panel the controller is pointed at; none means neither title is highlighted and the
     * up, down, left and right keys only choose a panel.
     */
    private enum controllerFocus {none,leftWidget,rightWidget}
    private controllerFocus activeControllerFocus = controllerFocus.none;
    /**
     * While true, keys other than zoomOut and lostFocus go straight to the focused widget's
     * onKeyPress. It is set only from the enter key and cleared by a zoomOut or lostFocus exit or
     * by exitLockMode.
     */
    boolean controllerLockedToWidget = false;

    private final ModulesController modulesController;

    /**
     * Each wrapper is null until its slot is first loaded. loadWidgetByPosition replaces it, and
     * the settings callback clears it so that getInView builds it again.
     */
    private WidgetWrapper LoadedLeftWidget;
    private WidgetWrapper LoadedRightWidget;
    private WidgetWrapper LoadedBottomWidget;
    private WidgetWrapper LoadedCenterTopWidget;
    private WidgetWrapper LoadedCenterBottomWidget;
    private final CardView leftWidgetsCardView,rightWidgetsCardView;
    private final ConstraintLayout bottomWidgetsView,centerBottomWidgetsView,centerTopWidgetsView;
    /**
     * Map container taken from ModulesController and cast to CardView. It is shown in place of
     * leftWidgetsCardView when the left slot's type is map.
     */
    private final CardView mapCardView;

    private WidgetManagerPreferences widgetPreferences;
    /**
     * Built lazily by getWidgetList; once built, the same list instance is returned on every call.
     */
    private List<WidgetData> widgetList;

    private final ImageView main_settings_icon;


    private final TextView leftWidgetTitle,rightWidgetTitle;
    private final ConstraintLayout  left_title_background,right_title_background;
    private final ImageView rightWidgetTitleEnterIcon,leftWidgetTitleEnterIcon;
    private final ImageView panel_right_position_indicator,panel_left_position_indicator;
    private final ImageView leftWidgetLeftArrow,leftWidgetRightArrow,rightWidgetUpArrow,rightWidgetDownArrow;
    private final ConstraintLayout rightWidgetUpArrowBox,rightWidgetDownArrowBox,leftWidgetLeftArrowBox,leftWidgetRightArrowBox;



    /**
     * Created on first use because the constructor reads saved positions through this getter
     * before anything else has touched preferences.
     */
    public WidgetManagerPreferences getWidgetPreferences() {
        if(widgetPreferences==null)
            widgetPreferences=new WidgetManagerPreferences(modulesController.getPreferencesHelper());
        return widgetPreferences;
    }

    /**
     * Builds the catalogue only once, in a fixed order of eight widget types, each given the
     * controller's context. Callers that index into this list depend on that order.
     */
    public List<WidgetData> getWidgetList() {
        if(widgetList==null){
            widgetList= new ArrayList<>();
            widgetList.add(new WidgetData(modulesController.getContext(), WidgetData.WidgetType.speed));
            widgetList.add(new WidgetData(modulesController.getContext(), WidgetData.WidgetType.map));
            widgetList.add(new WidgetData(modulesController.getContext(), WidgetData.WidgetType.trip));
            widgetList.add(new WidgetData(modulesController.getContext(), WidgetData.WidgetType.apps));
            widgetList.add(new WidgetData(modulesController.getContext(), WidgetData.WidgetType.media_control));
            widgetList.add(new WidgetData(modulesController.getContext(), WidgetData.WidgetType.numeric_gps_obd));
            widgetList.add(new WidgetData(modulesController.getContext(), WidgetData.WidgetType.heading));
            widgetList.add(new WidgetData(modulesController.getContext(), WidgetData.WidgetType.obd_rpm));
        }

        return widgetList;
    }

    /**
     * Looks up every container, title, indicator and arrow view in the main view root, so the
     * layout must contain all of these ids. It then wires swipe, tap and controller input. No
     * widget is inflated here; getInView does that later.
     */
    public WidgetsManager(ModulesController modulesController) {
        this.modulesController = modulesController;
        leftWidgetsCardView =modulesController.getMainViewRoot().findViewById(R.id.left_widget_container);
        rightWidgetsCardView =modulesController.getMainViewRoot().findViewById(R.id.right_widget_container);
        bottomWidgetsView =modulesController.getMainViewRoot().findViewById(R.id.bottom);
        mapCardView= (CardView) modulesController.getMapViewContainer();
        centerBottomWidgetsView =modulesController.getMainViewRoot().findViewById(R.id.center_bottom);
        centerTopWidgetsView =modulesController.getMainViewRoot().findViewById(R.id.center_top);

        main_settings_icon=modulesController.getMainViewRoot().findViewById(R.id.main_settings_icon);
        // Swiping on the right area pages the right panel: left-to-right goes to the previous
        // position and right-to-left to the next. Passing true picks the horizontal slide
        // animations.
        SwipeDetector swipeDetector=new SwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.right));
        swipeDetector.setOnSwipeListener((view, ste) -> {
            if(ste== SwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousRightWidget(true);

            }else if(ste== SwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
                NextRightWidget(true);

            }

        });
        // The left panel listens on two areas, R.id.left and R.id.left_top, with the same mapping,
        // so a swipe on either pages the left panel.
        swipeDetector=new SwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.left));
        swipeDetector.setOnSwipeListener((view, ste) -> {
            if(ste== SwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousLeftWidget(true);

            }else if(ste== SwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
                NextLeftWidget(true);

            }

        });

        swipeDetector=new SwipeDetector(modulesController.getMainViewRoot().findViewById(R.id.left_top));
        swipeDetector.setOnSwipeListener((view, ste) -> {
            if(ste== SwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT){
                PreviousLeftWidget(true);

            }else if(ste== SwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT){
                NextLeftWidget(true);

            }

        });




        leftWidgetTitle=modulesController.getMainViewRoot().findViewById(R.id.left_title);
        rightWidgetTitle=modulesController.getMainViewRoot().findViewById(R.id.right_title);

        left_title_background=modulesController.getMainViewRoot().findViewById(R.id.left_top_center);
        right_title_background=modulesController.getMainViewRoot().findViewById(R.id.right_top_center);

        rightWidgetTitleEnterIcon=modulesController.getMainViewRoot().findViewById(R.id.right_title_enter_icon);
        leftWidgetTitleEnterIcon=modulesController.getMainViewRoot().findViewById(R.id.left_title_enter_icon);


        panel_right_position_indicator=modulesController.getMainViewRoot().findViewById(R.id.panel_right_position_indicator);
        panel_left_position_indicator=modulesController.getMainViewRoot().findViewById(R.id.panel_left_position_indicator);

        leftWidgetLeftArrow=modulesController.getMainViewRoot().findViewById(R.id.left_arrow_button);
        leftWidgetRightArrow=modulesController.getMainViewRoot().findViewById(R.id.right_arrow_button);

        rightWidgetUpArrow=modulesController.getMainViewRoot().findViewById(R.id.right_pannel_left_arrow_button);
        rightWidgetDownArrow=modulesController.getMainViewRoot().findViewById(R.id.right_panel_right_arrow_button);

        rightWidgetUpArrowBox=modulesController.getMainViewRoot().findViewById(R.id.right_bottom_left);
        rightWidgetDownArrowBox=modulesController.getMainViewRoot().findViewById(R.id.right_bottom_right);

        leftWidgetLeftArrowBox=modulesController.getMainViewRoot().findViewById(R.id.left_top_left);
        leftWidgetRightArrowBox=modulesController.getMainViewRoot().findViewById(R.id.left_top_right);





        // Draws the indicators and arrow states from the saved positions before any widget is
        // loaded, so the chrome is correct even before getInView runs.
        setLeftPanelPositionIndicator(getWidgetPreferences().getLeftWidgetPosition());
        setRightPanelPositionIndicator(getWidgetPreferences().getRightWidgetPosition());

        // Arrow taps pass false, which makes the Next/Previous methods run a button-press
        // animation first and then the up/down (right) or left/right (left) slides.
        rightWidgetUpArrowBox.setOnClickListener(view -> {
            NextRightWidget(false);
        });

        rightWidgetDownArrowBox.setOnClickListener(view -> {
            PreviousRightWidget(false);
        });

        leftWidgetLeftArrowBox.setOnClickListener(view -> {
            PreviousLeftWidget(false);
        });

        leftWidgetRightArrowBox.setOnClickListener(view -> {
            NextLeftWidget(false);
        });


        // Registering with the controller manager is what routes key presses into onKeyPress
        // below.
        ControllerListener controllerListener=new ControllerListener(ControllerListener.priority.viewRoot, this, false, false, false, false, 350, 350, 350);
        modulesController.getControllerManager().addListener(controllerListener);


        // Opens the widget settings screen only after the press animation on the settings icon,
        // through its callback.
        main_settings_icon.setOnClickListener(view -> {
            Animate.buttonPressCallback(this::showMainSettingsScreen,main_settings_icon);
        });
    }




    /**
     * Resumes only wrappers that exist and are not already resumed, so calling this twice does not
     * resume a widget twice. The field check comes first, so the getters never create a wrapper
     * here.
     */
    public void onResume() {
        if(LoadedLeftWidget!=null  && !getLoadedLeftWidget().isResumed() )getLoadedLeftWidget().onResume();
        if(LoadedRightWidget!=null  && !getLoadedRightWidget().isResumed())getLoadedRightWidget().onResume();
        if(LoadedCenterBottomWidget!=null && !getLoadedCenterBottomWidget().isResumed())getLoadedCenterBottomWidget().onResume();
        if(LoadedBottomWidget!=null && !getLoadedBottomWidget().isResumed())getLoadedBottomWidget().onResume();
        if(LoadedCenterTopWidget!=null && !getLoadedCenterTopWidget().isResumed())getLoadedCenterTopWidget().onResume();
    }

    /**
     * Mirror of onResume: pauses only wrappers that exist and report being resumed.
     */
    public void onPause() {
        if(LoadedLeftWidget!=null && getLoadedLeftWidget().isResumed())getLoadedLeftWidget().onPause();
        if(LoadedRightWidget!=null && getLoadedRightWidget().isResumed())getLoadedRightWidget().onPause();
        if(LoadedCenterBottomWidget!=null && getLoadedCenterBottomWidget().isResumed())getLoadedCenterBottomWidget().onPause();
        if(LoadedBottomWidget!=null && getLoadedBottomWidget().isResumed())getLoadedBottomWidget().onPause();
        if(LoadedCenterTopWidget!=null && getLoadedCenterTopWidget().isResumed())getLoadedCenterTopWidget().onPause();

    }

    /**
     * Unlike onPause, this calls onPause on every existing wrapper whether or not it is resumed.
     * The settings callback runs it before detaching the views.
     */
    public void unloadView() {
        if(LoadedLeftWidget!=null)getLoadedLeftWidget().onPause();
        if(LoadedRightWidget!=null)getLoadedRightWidget().onPause();
        if(LoadedCenterBottomWidget!=null)getLoadedCenterBottomWidget().onPause();
        if(LoadedBottomWidget!=null)getLoadedBottomWidget().onPause();
        if(LoadedCenterTopWidget!=null)getLoadedCenterTopWidget().onPause();
    }

    /**
     * On the first pass, each null slot is loaded from saved preferences; on later passes the
     * existing wrapper is resumed instead. Center top and center bottom always load with position
     * 1, since loadWidgetByPosition ignores the position for those slots.
     */
    public void getInView(){
        if(LoadedLeftWidget ==null){
            // A map type builds no left wrapper here; only the map card is shown. LoadedLeftWidget
            // stays null, so the next call comes back to this branch.
            if (getWidgetPreferences().getLeftWidgetType(getWidgetPreferences().getLeftWidgetPosition())== WidgetData.WidgetType.map) {
                leftWidgetsCardView.setVisibility(View.GONE);
                mapCardView.setVisibility(View.VISIBLE);
                mapAdjustment();

            } else {
                leftWidgetsCardView.setVisibility(View.VISIBLE);
                mapCardView.setVisibility(View.INVISIBLE);
                loadWidgetByPosition(WidgetData.WidgetPanels.left_panel, getWidgetPreferences().getLeftWidgetPosition());


            }
        }else {
            // With an existing wrapper, the card's visibility is left as it was and only the map
            // card is toggled. A map-type left slot is not resumed here.
            if (getWidgetPreferences().getLeftWidgetType(getWidgetPreferences().getLeftWidgetPosition())== WidgetData.WidgetType.map) {
                mapCardView.setVisibility(View.VISIBLE);
                mapAdjustment();
            } else {
                mapCardView.setVisibility(View.INVISIBLE);
                getLoadedLeftWidget().onResume();
            }

        }

        if(LoadedRightWidget ==null){
            rightWidgetsCardView.setVisibility(View.VISIBLE);
            loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, getWidgetPreferences().getRightWidgetPosition());
        }else {
            getLoadedRightWidget().onResume();
        }

        if(LoadedCenterTopWidget ==null){
            centerTopWidgetsView.setVisibility(View.VISIBLE);
            loadWidgetByPosition(WidgetData.WidgetPanels.center_top, 1);
        }else {
            getLoadedCenterTopWidget().onResume();
        }

        if(LoadedCenterBottomWidget ==null){
            centerBottomWidgetsView.setVisibility(View.VISIBLE);
            loadWidgetByPosition(WidgetData.WidgetPanels.center_bottom, 1);
        }else {
            getLoadedCenterBottomWidget().onResume();
        }

        // The bottom slot skips loadWidgetByPosition: the getter builds the wrapper from
        // getBottomWidgetType and it is loaded into bottomWidgetsView directly.
        if(LoadedBottomWidget ==null){
            bottomWidgetsView.setVisibility(View.VISIBLE);
            getLoadedBottomWidget().loadToContainer(modulesController.getInflater(),bottomWidgetsView);
        }else {
            getLoadedBottomWidget().onResume();
        }

    }


    // Sizes the map card's margins relative to its own width once it has been laid out
    private void mapAdjustment(){
        if(mapCardView!=null){
            // Posting defers the measurement until after layout, when getWidth returns the real
            // width. Integer division truncates: a 680px-wide card gets 20px top and bottom and
            // 34px left and right, and a 700px card gets 20 and 35.
            mapCardView.post(() -> {
                ViewGroup.MarginLayoutParams marginLayoutParamsmap = (ViewGroup.MarginLayoutParams) mapCardView.getLayoutParams();

                int margin = mapCardView.getWidth() / 34;
                marginLayoutParamsmap.leftMargin = mapCardView.getWidth() / 20;
                marginLayoutParamsmap.topMargin = margin;
                marginLayoutParamsmap.rightMargin = marginLayoutParamsmap.leftMargin;
                marginLayoutParamsmap.bottomMargin = margin;

                mapCardView.setLayoutParams(marginLayoutParamsmap);
            });
        }
    }

    /*
     * Widget Views Getters
     * */

    private WidgetWrapper getLoadedLeftWidget() {
        // These lazy getters build a wrapper from preferences only if the slot is still null. Once
        // loaded, the slot's wrapper comes from loadWidgetByPosition, not from here.
        if(LoadedLeftWidget==null)
            LoadedLeftWidget =new WidgetWrapper(modulesController,getWidgetPreferences().getLeftWidgetType(getWidgetPreferences().getLeftWidgetPosition()), WidgetData.WidgetPanels.left_panel);
        return LoadedLeftWidget;
    }

    private WidgetWrapper getLoadedRightWidget() {
        if(LoadedRightWidget ==null)
            LoadedRightWidget =new WidgetWrapper(modulesController,getWidgetPreferences().getRightWidgetType(getWidgetPreferences().getRightWidgetPosition()), WidgetData.WidgetPanels.right_panel);
        return LoadedRightWidget;
    }

    private WidgetWrapper getLoadedCenterTopWidget() {
        if(LoadedCenterTopWidget==null)
            LoadedCenterTopWidget =new WidgetWrapper(modulesController,getWidgetPreferences().getCenterTopWidgetType(), WidgetData.WidgetPanels.center_top);
        return LoadedCenterTopWidget;
    }

    /**
     * Built from the right panel's position-1 type, while loadWidgetByPosition builds this slot
     * from getCenterBottomWidgetType. Which source applies depends on whether getInView or the
     * getter creates it first.
     */
    private WidgetWrapper getLoadedCenterBottomWidget() {
        if(LoadedCenterBottomWidget ==null)
            LoadedCenterBottomWidget =new WidgetWrapper(modulesController,getWidgetPreferences().getRightWidgetType(1), WidgetData.WidgetPanels.center_bottom);
        return LoadedCenterBottomWidget;
    }

    /**
     * Public so other modules can reach the bottom wrapper. Calling it creates and caches a
     * wrapper if none exists, without putting it into a container.
     */
    public WidgetWrapper getLoadedBottomWidget() {
        if(LoadedBottomWidget ==null)
            LoadedBottomWidget =new WidgetWrapper(modulesController,getWidgetPreferences().getBottomWidgetType(), WidgetData.WidgetPanels.bottom);
        return LoadedBottomWidget;
    }


    /**
     * Moves the right panel one position forward, within positions 1 to 3. At position 3 the call
     * does nothing; from position 2 the target is 3. The swipe flag chooses between a horizontal
     * slide and a press animation on the up-arrow box followed by a vertical slide.
     */
    private void NextRightWidget(boolean swipe){
        if(rightWidgetsCardView!=null) {
            // The saved position is the only record of the current page. It changes only when
            // loadWidgetByPosition runs in the end callback, so a second press made before that
            // reads the same start and computes the same target.
            if( getWidgetPreferences().getRightWidgetPosition()<3) {
                int newpos=getWidgetPreferences().getRightWidgetPosition() + 1;
                if(swipe) {
                    // Runs once the slide-out ends. The target position is taken before the slide
                    // starts, and the new widget is only swapped in after the old card has left the screen.
                    Animate.animationEnd end = () -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, newpos);
                        Animate.viewSlideInRight2(rightWidgetsCardView);
                        if(activeControllerFocus == controllerFocus.rightWidget){
                            if(getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                            }else
                                rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                    };
                    Animate.viewSlideOutLeftCallback(rightWidgetsCardView, end);
                }else{

                    // The tap path waits for the arrow box's press animation, then slides the card
                    // out upward and back in from below. The reload and enter-icon refresh happen
                    // at the same point as in the swipe path.
                    Animate.buttonPressCallback(() -> {
                        Animate.animationEnd end = () -> {
                            loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, newpos);
                            Animate.viewSlideInUp(rightWidgetsCardView);
                            if(activeControllerFocus == controllerFocus.rightWidget){
                                if(getLoadedRightWidget().getGotControllerActions()){
                                    rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                    rightWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                                }else
                                    rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        };
                        Animate.viewSlideOutUpCallback(rightWidgetsCardView, end);
                    }, rightWidgetUpArrowBox);


                }
            }
        }
    }

    /**
     * Moves the right panel one position back. It stops at position 1; from 3 the target is 2.
     * Swipes slide the card out to the right and in from the left, while taps animate the
     * down-arrow box and then slide the card down.
     */
    private void PreviousRightWidget(boolean swipe){
        if(rightWidgetsCardView!=null) {

            if( getWidgetPreferences().getRightWidgetPosition()>1) {
                int newpos=getWidgetPreferences().getRightWidgetPosition() - 1;
                if(swipe) {
                    Animate.animationEnd end = () -> {
                        // As in NextRightWidget, the new widget is loaded only after the slide-out
                        // finishes. The enter icon is then refreshed if the right panel has focus,
                        // because the new widget may or may not accept controller actions.
                        loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, newpos);
                        Animate.viewSlideInLeft2(rightWidgetsCardView);
                        if(activeControllerFocus == controllerFocus.rightWidget){
                            if(getLoadedRightWidget().getGotControllerActions()){
                                rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                rightWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                            }else
                                rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                    };
                    Animate.viewSlideOutRightCallback(rightWidgetsCardView, end);
                }else{
                    Animate.buttonPressCallback(() -> {
                        Animate.animationEnd end = () -> {
                            loadWidgetByPosition(WidgetData.WidgetPanels.right_panel, newpos);
                            Animate.viewSlideInDown(rightWidgetsCardView);
                            if(activeControllerFocus == controllerFocus.rightWidget){
                                if(getLoadedRightWidget().getGotControllerActions()){
                                    rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                    rightWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                                }else
                                    rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        };
                        Animate.viewSlideOutDownCallback(rightWidgetsCardView, end);

                    }, rightWidgetDownArrowBox);


                }
            }
        }
    }

    /**
     * Pages the left panel forward, up to position 3. Both paths slide the card out to the left
     * and in from the right; the tap path first animates the right arrow image rather than its
     * box.
     */
    private void NextLeftWidget(boolean swipe){
        if(leftWidgetsCardView!=null) {

            if( getWidgetPreferences().getLeftWidgetPosition()<3) {
                int newpos=getWidgetPreferences().getLeftWidgetPosition() + 1;
                if(swipe) {
                    Animate.animationEnd end = () -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.left_panel,newpos);
                        // When the new type is map, loadWidgetByPosition has already set the card
                        // to GONE and faded in the map card, so the slide-in is skipped.
                        if (getWidgetPreferences().getLeftWidgetType(newpos) != WidgetData.WidgetType.map)
                            Animate.viewSlideInRight2(leftWidgetsCardView);
                        if(activeControllerFocus == controllerFocus.leftWidget){
                            if(getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                            }else
                                leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                    };
                    Animate.viewSlideOutLeftCallback(leftWidgetsCardView, end);
                }else{
                    Animate.buttonPressCallback(() -> {
                        Animate.animationEnd end = () -> {
                            loadWidgetByPosition(WidgetData.WidgetPanels.left_panel,newpos);
                            if(getWidgetPreferences().getLeftWidgetType(newpos)!= WidgetData.WidgetType.map)
                                Animate.viewSlideInRight2(leftWidgetsCardView);
                            if(activeControllerFocus == controllerFocus.leftWidget){
                                if(getLoadedLeftWidget().getGotControllerActions()){
                                    leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                    leftWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                                }else
                                    leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        };
                        Animate.viewSlideOutLeftCallback(leftWidgetsCardView, end);
                    }, leftWidgetRightArrow);





                }
            }
        }
    }

    /**
     * Pages the left panel back, down to position 1, sliding out to the right and in from the
     * left. The tap path animates the left arrow image first.
     */
    private void PreviousLeftWidget(boolean swipe){
        if(leftWidgetsCardView!=null) {

            if( getWidgetPreferences().getLeftWidgetPosition()>1) {
                int newpos=getWidgetPreferences().getLeftWidgetPosition() -1;
                if(swipe) {
                    Animate.animationEnd end = () -> {
                        loadWidgetByPosition(WidgetData.WidgetPanels.left_panel,newpos);
                        if (getWidgetPreferences().getLeftWidgetType(newpos) != WidgetData.WidgetType.map)
                            Animate.viewSlideInLeft2(leftWidgetsCardView);
                        if(activeControllerFocus == controllerFocus.leftWidget){
                            if(getLoadedLeftWidget().getGotControllerActions()){
                                leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                leftWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                            }else
                                leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        }
                    };
                    Animate.viewSlideOutRightCallback(leftWidgetsCardView, end);
                }else{
                    Animate.buttonPressCallback(() -> {
                        Animate.animationEnd end = () -> {
                            loadWidgetByPosition(WidgetData.WidgetPanels.left_panel,newpos);
                            if (getWidgetPreferences().getLeftWidgetType(newpos) != WidgetData.WidgetType.map)
                                Animate.viewSlideInLeft2(leftWidgetsCardView);
                            if(activeControllerFocus == controllerFocus.leftWidget){
                                if(getLoadedLeftWidget().getGotControllerActions()){
                                    leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                                    leftWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                                }else
                                    leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                            }
                        };
                        Animate.viewSlideOutRightCallback(leftWidgetsCardView, end);
                    }, leftWidgetLeftArrow);





                }
            }
        }
    }



    /**
     * Draws the dot indicator for positions 1 to 3 and dims the arrow that has no further page:
     * down at 1, up at 3. Any other value leaves all three images unchanged.
     */
    private void setRightPanelPositionIndicator(int position){
        switch (position){
            case 1:panel_right_position_indicator.setImageResource(R.drawable.main_panels_selection_indicator_1);
                rightWidgetDownArrow.setImageResource(R.drawable.main_panels_arrow_darker_down_disabled);
                rightWidgetUpArrow.setImageResource(R.drawable.main_panels_arrow_darker_up);
                break;
            case 2:panel_right_position_indicator.setImageResource(R.drawable.main_panels_selection_indicator_2);
                rightWidgetDownArrow.setImageResource(R.drawable.main_panels_arrow_darker_down);
                rightWidgetUpArrow.setImageResource(R.drawable.main_panels_arrow_darker_up);
                break;
            case 3:panel_right_position_indicator.setImageResource(R.drawable.main_panels_selection_indicator_3);
                rightWidgetDownArrow.setImageResource(R.drawable.main_panels_arrow_darker_down);
                rightWidgetUpArrow.setImageResource(R.drawable.main_panels_arrow_darker_up_disabled);
                break;
        }
    }

    /**
     * Same scheme for the left panel, dimming the left arrow at position 1 and the right arrow at
     * position 3.
     */
    private void setLeftPanelPositionIndicator(int position){
        switch (position){
            case 1:
                panel_left_position_indicator.setImageResource(R.drawable.main_panels_selection_indicator_1);
                leftWidgetLeftArrow.setImageResource(R.drawable.main_panels_arrow_left_darker_disabled);
                leftWidgetRightArrow.setImageResource(R.drawable.main_panels_arrow_right_darker);
                break;
            case 2:
                panel_left_position_indicator.setImageResource(R.drawable.main_panels_selection_indicator_2);
                leftWidgetLeftArrow.setImageResource(R.drawable.main_panels_arrow_left_darker);
                leftWidgetRightArrow.setImageResource(R.drawable.main_panels_arrow_right_darker);
                break;
            case 3:
                panel_left_position_indicator.setImageResource(R.drawable.main_panels_selection_indicator_3);
                leftWidgetLeftArrow.setImageResource(R.drawable.main_panels_arrow_left_darker);
                leftWidgetRightArrow.setImageResource(R.drawable.main_panels_arrow_right_darker_disabled);
                break;
        }
    }


    /**
     * Swaps the widget in one slot. The old wrapper is removed from its container, a new one is
     * built from preferences and loaded, and for the side panels the indicator and title are
     * updated and the new position saved. newposition is used only for the right and left panels;
     * the other slots read a single stored type.
     */
    public void loadWidgetByPosition(WidgetData.WidgetPanels panelPosition, int newposition) {
        switch (panelPosition) {
            case right_panel:
                setRightPanelPositionIndicator(newposition);
                // The old wrapper must leave the card before the new one is loaded, or both
                // widgets' views would be in the same container.
                if (LoadedRightWidget != null) LoadedRightWidget.removeFromContainer(modulesController.getInflater(),rightWidgetsCardView);
                LoadedRightWidget = new WidgetWrapper(modulesController, getWidgetPreferences().getRightWidgetType(newposition), panelPosition);
                LoadedRightWidget.loadToContainer(modulesController.getInflater(),rightWidgetsCardView);
                rightWidgetTitle.setText(LoadedRightWidget.getTitle());
                // Saving last means that preference readers only see the new position after the
                // wrapper and title already match it.
                getWidgetPreferences().setRightWidgetPosition(newposition);

                break;

            case left_panel:
                setLeftPanelPositionIndicator(newposition);
                if (LoadedLeftWidget != null)
                    LoadedLeftWidget.removeFromContainer(modulesController.getInflater(),leftWidgetsCardView);
                LoadedLeftWidget = new WidgetWrapper(modulesController, getWidgetPreferences().getLeftWidgetType(newposition), panelPosition);

                // For the map type, the wrapper is built but not loaded into the left card. The
                // card is hidden and the map card fades in, yet the title still comes from that
                // wrapper.
                if (getWidgetPreferences().getLeftWidgetType(newposition) == WidgetData.WidgetType.map) {
                    leftWidgetsCardView.setVisibility(View.GONE);
                    Animate.viewFadeIn(mapCardView);
                    mapAdjustment();
                } else {
                    leftWidgetsCardView.setVisibility(View.VISIBLE);
                    mapCardView.setVisibility(View.INVISIBLE);
                    LoadedLeftWidget.loadToContainer(modulesController.getInflater(),leftWidgetsCardView);

                }

                leftWidgetTitle.setText(LoadedLeftWidget.getTitle());
                getWidgetPreferences().setLeftWidgetPosition(newposition);

                break;

            case center_top:
                if (LoadedCenterTopWidget != null)
                    LoadedCenterTopWidget.removeFromContainer(modulesController.getInflater(),centerTopWidgetsView);
                LoadedCenterTopWidget = new WidgetWrapper(modulesController, getWidgetPreferences().getCenterTopWidgetType(), panelPosition);
                LoadedCenterTopWidget.loadToContainer(modulesController.getInflater(),centerTopWidgetsView);
                break;
            case center_bottom:
                if (LoadedCenterBottomWidget != null)
                    LoadedCenterBottomWidget.removeFromContainer(modulesController.getInflater(),centerBottomWidgetsView);
                LoadedCenterBottomWidget = new WidgetWrapper(modulesController, getWidgetPreferences().getCenterBottomWidgetType(), panelPosition);
                LoadedCenterBottomWidget.loadToContainer(modulesController.getInflater(),centerBottomWidgetsView);
                break;

            case bottom:
                if (LoadedBottomWidget != null)
                    LoadedBottomWidget.removeFromContainer(modulesController.getInflater(),bottomWidgetsView);
                LoadedBottomWidget = new WidgetWrapper(modulesController, getWidgetPreferences().getBottomWidgetType(), panelPosition);
                LoadedBottomWidget.loadToContainer(modulesController.getInflater(),bottomWidgetsView);
                break;


        }
    }


    /** Joystick input has no use in this view. */
    @Override
    public void onJoystick(String key) {
    }

    /**
     * Each key is handled by the focus state first. In lock mode, keys reach the focused widget.
     * Unlocked, up and down page the right panel, left and right page the left panel, and the
     * other axis moves focus. zoomOut or lostFocus drops focus, and enter locks onto a widget that
     * reports controller actions.
     */
    @Override
    public void onKeyPress(ControllerManager.controllerKeys key) {
        if(activeControllerFocus == controllerFocus.rightWidget){
            if(controllerLockedToWidget){
                // Leaving lock mode needs the widget to report controller actions; if it reports
                // none, the lock and focus stay as they are.
                if(key== ControllerManager.controllerKeys.zoomOut||key== ControllerManager.controllerKeys.lostFocus){
                    if(getLoadedRightWidget().getGotControllerActions()){
                        getLoadedRightWidget().exitControllerLockedMode();
                        controllerLockedToWidget=false;
                        rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.none;
                        right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                        left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);

                    }
                }else{
                    // Reads the field directly; lock mode is only entered through the getter, so
                    // the wrapper exists by the time keys arrive here.
                    LoadedRightWidget.onKeyPress(key);
                }
            }else{
                // Right panel focused and unlocked: up and down page this panel, left or right
                // moves focus to the left panel and shows its enter icon only if that widget takes
                // controller actions.
                switch (key){
                    case down:
                        PreviousRightWidget(false);
                        break;
                    case up:
                        NextRightWidget(false);
                        break;
                    case left:
                    case right:
                        if(getLoadedLeftWidget().getGotControllerActions()){
                            leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                            leftWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                        }else
                            leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);

                        rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.leftWidget;
                        right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                        left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_selected);
                        break;

                    case zoomOut:
                    case lostFocus:
                        rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.none;
                        right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                        left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                        break;


                    // Enter locks only when the widget accepts controller actions. The flag, the
                    // widget's locked mode and the switch to the minus icon all happen inside the
                    // press-animation callback on the enter icon, so until that callback runs keys
                    // still act unlocked.
                    case enter:
                        if(getLoadedRightWidget().getGotControllerActions()){
                            if(!controllerLockedToWidget){
                                Animate.buttonPressCallback(() -> {
                                    controllerLockedToWidget=true;
                                    getLoadedRightWidget().enterControllerLockedMode();
                                    rightWidgetTitleEnterIcon.setImageResource(R.drawable.controller_minus_key);


                                },rightWidgetTitleEnterIcon);


                            }
                        }
                        break;
                }
            }
        }else if(activeControllerFocus == controllerFocus.leftWidget){


            // Same lock-mode handling for the left panel: the exit keys need the widget to report
            // controller actions, and every other key is forwarded to the left wrapper.
            if(controllerLockedToWidget){
                if(key== ControllerManager.controllerKeys.zoomOut||key== ControllerManager.controllerKeys.lostFocus){

                    if(getLoadedLeftWidget().getGotControllerActions()){
                        getLoadedLeftWidget().exitControllerLockedMode();
                        controllerLockedToWidget=false;
                        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.none;
                        right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                        left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                    }
                }else{
                    LoadedLeftWidget.onKeyPress(key);
                }
            }else{
                // Left panel focused and unlocked: up or down moves focus to the right panel,
                // while left and right page this panel, which is the reverse of the right panel's
                // mapping.
                switch (key){
                    case down:
                    case up:
                        if(getLoadedRightWidget().getGotControllerActions()){
                            rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                            rightWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                        }else
                            rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);

                        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.rightWidget;
                        left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                        right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_selected);

                        break;
                    case left:
                        PreviousLeftWidget(false);
                        break;
                    case right:
                        NextLeftWidget(false);

                        break;

                    case zoomOut:
                    case lostFocus:
                        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                        activeControllerFocus = controllerFocus.none;
                        right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                        left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                        break;


                    case enter:

                        if(getLoadedLeftWidget().getGotControllerActions()){
                            if(!controllerLockedToWidget){
                                Animate.buttonPressCallback(() -> {
                                    controllerLockedToWidget=true;
                                    getLoadedLeftWidget().enterControllerLockedMode();
                                    leftWidgetTitleEnterIcon.setImageResource(R.drawable.controller_minus_key);
                                },leftWidgetTitleEnterIcon);


                            }
                        }
                        break;
                }
            }

        }else{
            // With no focus, the first arrow key only chooses a panel: up or down picks the right
            // panel and left or right picks the left. No page changes until the next key.
            switch (key){
                case down:
                case up:
                    if(getLoadedRightWidget().getGotControllerActions()){
                        rightWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                        rightWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                    }else
                        rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    // Only one enter icon is shown at a time, so the other panel's icon is hidden
                    // whenever focus moves.
                    leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    activeControllerFocus = controllerFocus.rightWidget;
                    right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_selected);
                    left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                    break;
                case left:
                case right:
                    if(getLoadedLeftWidget().getGotControllerActions()){
                        leftWidgetTitleEnterIcon.setVisibility(View.VISIBLE);
                        leftWidgetTitleEnterIcon.setImageResource(R.drawable.controller_enter_key);
                    }else
                        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    activeControllerFocus = controllerFocus.leftWidget;
                    right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                    left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_selected);
                    break;
                case zoomOut:
                case lostFocus:
                    rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
                    activeControllerFocus = controllerFocus.none;
                    right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                    left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
                    break;
            }
        }
    }

    /**
     * Resets all controller state and highlights at once, whatever the current focus. Unlike the
     * zoomOut path, it does not call exitControllerLockedMode on the widget.
     */
    public void exitLockMode() {
        rightWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
        leftWidgetTitleEnterIcon.setVisibility(View.INVISIBLE);
        right_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
        left_title_background.setBackgroundResource(R.drawable.main_panels_titles_background_unselected);
        controllerLockedToWidget=false;
        activeControllerFocus = controllerFocus.none;
    }




    /*
    * Main Settings
    * */

    private void showMainSettingsScreen(){
        // The settings screen is shown inside the shared views container, so that container is
        // made visible first. The WidgetsSettings instance receives the callback below.
        modulesController.getViewsContainer().setVisibility(View.VISIBLE);
        WidgetDialogInterface wdi=isChanged -> {
            if(isChanged){
                // When settings changed, every widget is paused first, then detached from its
                // container, and then its slot is cleared. Clearing the slots makes getInView take
                // its load branches and rebuild each slot from the new preferences instead of
                // resuming the old wrappers.
                unloadView();

                if (LoadedRightWidget != null)LoadedRightWidget.removeFromContainer(modulesController.getInflater(),rightWidgetsCardView);
                if (LoadedLeftWidget != null) LoadedLeftWidget.removeFromContainer(modulesController.getInflater(),leftWidgetsCardView);
                if (LoadedCenterTopWidget != null)LoadedCenterTopWidget.removeFromContainer(modulesController.getInflater(),centerTopWidgetsView);
                if (LoadedCenterBottomWidget != null)LoadedCenterBottomWidget.removeFromContainer(modulesController.getInflater(),centerBottomWidgetsView);
                if (LoadedBottomWidget != null) LoadedBottomWidget.removeFromContainer(modulesController.getInflater(),bottomWidgetsView);

                LoadedRightWidget=null;
                LoadedLeftWidget=null;
                LoadedCenterTopWidget=null;
                LoadedCenterBottomWidget=null;
                LoadedBottomWidget=null;


                // Rebuilds all five slots, plus map visibility, from the new preferences.
                getInView();


            }
        };
        WidgetsSettings widgetsSettings=new WidgetsSettings(modulesController,wdi);

    }

}
