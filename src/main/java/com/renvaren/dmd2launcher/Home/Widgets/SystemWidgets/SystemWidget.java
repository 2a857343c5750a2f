/*
 * Hosts one Android app widget in a home panel slot, identified by panel and position. The
 * constructor inflates the slot layout (a separate one for the center_bottom panel) and wires the
 * add and change buttons to SystemWidgetManager's picker. If a widget is already saved for the
 * slot, it loads it at once. The manager calls loadWidgetToView through SystemWidgetLoadInterface
 * when a pick ends, and a true status rebuilds the hosted view from the saved id. loadView and
 * removeView attach or detach the layout in the container and set the resumed flag.
 */
package com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets;

import android.appwidget.AppWidgetHostView;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

public class SystemWidget extends Widget implements SystemWidgetLoadInterface {

    protected final ModulesController modulesController;
    protected final View container;
    protected final WidgetData.WidgetPanels panel;
    private final int panelPosition;
    private final AppCompatImageView addButton;
    private final AppCompatImageView changeWidgetButton;

    private final ConstraintLayout widget_container;
    private final View inflatedLayoutView;
    /**
     * Label of the hosted widget's provider, read when a widget loads; while it is null or empty
     * the generic title is shown.
     */
    private String shortName = null;
    /**
     * The currently hosted view; each reload empties and drops it before a new one is built.
     */
    private AppWidgetHostView hostView;

    public SystemWidget(final ModulesController modulesController, final View container, final WidgetData.WidgetPanels panel, final int panelPosition) {

        this.modulesController = modulesController;

        this.container = container;

        this.panel = panel;
        this.panelPosition = panelPosition;

        if (panel == WidgetData.WidgetPanels.center_bottom){
            inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_system_widget_center_bottom, (ViewGroup) container, false);
        }else{
            inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_system_widget, (ViewGroup) container, false);

        }


        addButton = inflatedLayoutView.findViewById(R.id.add_widget);

        widget_container = inflatedLayoutView.findViewById(R.id.widget_container);

        changeWidgetButton = inflatedLayoutView.findViewById(R.id.change_icon_button);

        // Both buttons open the same picker for this slot and pass this object as the load target,
        // so the result comes back to loadWidgetToView.
        addButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> modulesController.getSystemWidgetManager().startWidgetSelectDialog(panel,panelPosition,SystemWidget.this)),addButton));

        changeWidgetButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> modulesController.getSystemWidgetManager().startWidgetSelectDialog(panel,panelPosition,SystemWidget.this)),changeWidgetButton));

        // A saved id above 0 means the slot already holds a widget; 0 is the default when nothing
        // is saved.
        if (modulesController.getSystemWidgetManager().getSavedWidgetReference(panel,panelPosition)>0){
            loadWidgetToView(true);
        }


    }

    /**
     * Controller mode is unused here: getGotControllerActions returns false and key presses are
     * ignored.
     */
    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    /**
     * Attaches, then resumes; removeView mirrors this by detaching, then pausing.
     */
    @Override
    public void loadView() {
        if(inflatedLayoutView !=null){
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        onResume();

    }

    @Override
    public void removeView() {
        if(inflatedLayoutView !=null){
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void destroyView() {

    }

    @Override
    public void onPause() {
        isResumed = false;
    }

    @Override
    public void onResume() {
        isResumed = true;
    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {
    }

    @Override
    public String getWidgetShortName() {

        // Falls back to the generic title until a provider label has been read; for example, a
        // label "Clock" is shown as "CLOCK".
        if (shortName==null || shortName.isEmpty()){
            return modulesController.getContext().getString(R.string.home_widget_system_title);
        }else{
            return shortName.toUpperCase();
        }
    }

    @Override
    public void loadWidgetToView(boolean status) {
        // A false status means the pick was cancelled or failed, and any widget already shown
        // stays as it is.
        if (status){

            // Empties and drops the old host view first, so a reload does not stack a second
            // widget in the container.
            if (hostView!=null){
                if (hostView.getChildCount()>0){
                    hostView.removeAllViews();
                }

                if (widget_container.getChildCount()!=0) {
                   widget_container.removeAllViews();
                }

                hostView = null;
            }

            // Deferred with post; the container's width and height are read inside it and copied
            // to the host view as its minimum size.
            widget_container.post(new Runnable() {
                @Override
                public void run() {

                    if (modulesController == null){
                        return;
                    }


                    // Null when nothing is saved, the provider info is gone, or the manager is not
                    // initialized; the add button then stays visible.
                    hostView = modulesController.getSystemWidgetManager().returnView(panel,panelPosition);

                    if(hostView!=null){

                        // Swaps the add button for the change button once a widget is present.
                        addButton.setVisibility(View.INVISIBLE);
                        changeWidgetButton.setVisibility(View.VISIBLE);

                        // Any exception from sizing, theming or reading the label is swallowed,
                        // and the host view is still added after this block.
                        try {
                            hostView.setMinimumHeight(widget_container.getHeight());
                            hostView.setMinimumWidth(widget_container.getWidth());



                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);



                            hostView.setLayoutParams(layoutParams);




                            // Theme 1 is light, theme 0 is dark
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Only theme values 1 and 0 set the flag; any other value leaves
                                // the host view's default, and so do versions before Android 10.
                                if(modulesController.getPreferencesHelper().getTheme() == 1){
                                    hostView.setOnLightBackground(true);
                                }else if(modulesController.getPreferencesHelper().getTheme() == 0){
                                    hostView.setOnLightBackground(false);
                                }
                            }


                            // The label read here feeds getWidgetShortName; without provider info
                            // the previous short name is kept.
                            if (hostView.getAppWidgetInfo()!=null){
                                if (hostView.getAppWidgetInfo().loadLabel(modulesController.getContext().getPackageManager())!=null){
                                    shortName = hostView.getAppWidgetInfo().loadLabel(modulesController.getContext().getPackageManager());
                                }
                            }


                        }catch (Exception ignored){}

                        // Added last, with match-parent params, so that it fills the container.
                        widget_container.addView(hostView);
                    }

                }
            });
        }
    }
}
