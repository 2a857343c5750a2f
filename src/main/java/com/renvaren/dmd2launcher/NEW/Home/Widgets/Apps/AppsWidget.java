/*
 * Shows six app shortcut slots inside a given container and lets the user launch, assign or clear
 * an app in each slot. The constructor inflates a layout chosen by panel position. It reads each
 * slot's saved package name from shared preferences under a key built from the panel name and slot
 * index, then wires each icon either to launch that app or to open the app selector dialog.
 * loadView and removeView attach and detach the inflated view from the container. Controller input
 * moves a 1-based selection over a two-column grid numbered 1 2 / 3 4 / 5 6 by recolouring the
 * slot boxes. Enter fires the selected slot's click listener, then leaves lock mode.
 * enterControllerLockedMode has to run first, because onKeyPress does nothing while no slot is
 * selected.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Apps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

public class AppsWidget {

    private final PackageManager packageManager;
    private final View inflatedLayoutView;
    private final View container;
    /**
     * One box per slot; only their backgrounds change here, to draw the accent contour around the
     * slot that the controller has selected.
     */
    private final ConstraintLayout app1_box,app2_box,app3_box,app4_box,app5_box,app6_box;
    /**
     * Index i holds the icon of slot i+1, and appTitles uses the same order, so one 0-based index
     * reaches a slot's icon, title and preference key together.
     */
    private final List<ImageView> appIcons;
    private final List<TextView> appTitles;

    /**
     * Selected slot for controller navigation, counted from 1 to 6; 0 means nothing is selected,
     * and every case in onKeyPress ignores it.
     */
    private int selectedIcon = 0;
    private final WidgetData.WidgetPanels panels;
    private final ModulesController modulesController;
    //Show installed Apps to select one to launch
    public AppsWidget(ModulesController modulesController,LayoutInflater layoutInflater,View container,WidgetData.WidgetPanels panels){
        this.modulesController=modulesController;

        // Any panel other than center_top, center_bottom or bottom falls through to the generic
        // panels layout; inflating with attachToRoot false keeps the view detached until loadView
        // adds it.
        switch (panels){
            case center_top:
                this.inflatedLayoutView = layoutInflater.inflate(R.layout.main_widgets_apps_center_top, (ViewGroup) container, false);
                break;
            case center_bottom:
                this.inflatedLayoutView = layoutInflater.inflate(R.layout.main_widgets_apps_center_bottom, (ViewGroup) container, false);
                break;
            case bottom:
                this.inflatedLayoutView = layoutInflater.inflate(R.layout.main_widgets_apps_bottom, (ViewGroup) container, false);
                break;
            default:
                this.inflatedLayoutView = layoutInflater.inflate(R.layout.main_widgets_apps_panels, (ViewGroup) container, false);
                break;
        }

        this.container=container;
        this.panels=panels;
        this.packageManager = modulesController.getActivity().getPackageManager();

        this.app1_box=inflatedLayoutView.findViewById(R.id.app1_box);
        this.app2_box=inflatedLayoutView.findViewById(R.id.app2_box);
        this.app3_box=inflatedLayoutView.findViewById(R.id.app3_box);
        this.app4_box=inflatedLayoutView.findViewById(R.id.app4_box);
        this.app5_box=inflatedLayoutView.findViewById(R.id.app5_box);
        this.app6_box=inflatedLayoutView.findViewById(R.id.app6_box);

        appIcons=new ArrayList<>();
        appIcons.add(inflatedLayoutView.findViewById(R.id.app1_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app2_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app3_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app4_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app5_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app6_icon));

        appTitles=new ArrayList<>();
        appTitles.add(inflatedLayoutView.findViewById(R.id.app1_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app2_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app3_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app4_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app5_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app6_name));

        //PUT ONCLICK ON ALL SHORTCUTS

        for (ImageView iv:appIcons){
            boolean found=false;
            String app = getApp(appIcons.indexOf(iv));
            // An empty string is getApp's default for a slot never assigned or since cleared; such
            // a slot keeps found false and falls back to the picker below.
            if (!app.equals("")) {
                try {
                    // A package that is no longer installed throws NameNotFoundException; the
                    // catch only prints it, so the slot ends up opening the selector instead of
                    // launching.
                    PackageInfo packageInfo = packageManager.getPackageInfo(app, 0);
                    if (packageInfo != null && packageInfo.applicationInfo != null) {

                        iv.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                        appTitles.get(appIcons.indexOf(iv)).setText(packageInfo.applicationInfo.loadLabel(packageManager));
                        found=true;
                        // The listener captures this packageInfo; getLaunchIntentForPackage can
                        // return null for a package without a launcher activity, and whatever
                        // startActivity throws is caught and logged rather than crashing the
                        // launcher.
                        iv.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                            try {
                                Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName);
                                modulesController.getActivity().startActivity(intent);
                            } catch (Exception e) {
                                Log.v("DMD2",e.toString());
                            }
                        }, iv));
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Empty or unresolvable slots open the selector on a plain tap, so the user can fill
            // them.
            if (!found) {
                iv.setOnClickListener(v -> Animate.buttonPressCallback(() -> appSlotOnTap(appIcons.indexOf(iv)), iv));
            }
            // Long press opens the selector on every slot, filled or not, which is the only way to
            // reassign or clear a slot that already launches an app; returning true consumes the
            // press.
            iv.setOnLongClickListener(v -> {
                Animate.buttonPressCallback(() -> appSlotOnTap(appIcons.indexOf(iv)), iv);
                return true;
            });


        }



    }
    /**
     * Adds the widget to the container it was built for; removeView is its counterpart when the
     * widget is taken away.
     */
    public void loadView(){
        if (inflatedLayoutView!=null) {
            ((ViewGroup)container).addView(inflatedLayoutView);

        }
    }
    public void removeView(){
        if (inflatedLayoutView!=null)((ViewGroup)container).removeView(inflatedLayoutView);

    }
    /**
     * Slots are 0-based in the key, so slot 0 of the bottom panel is stored as "app_bottom_0";
     * each panel position keeps its own six entries.
     */
    private String getApp(int slot){
        return modulesController.getPreferencesHelper().getPreferences().getString("app_"+panels.name()+"_"+slot,"");
    }
    /**
     * apply() commits to disk asynchronously, while the in-memory preferences see the new value at
     * once, so a later getApp returns it.
     */
    private void saveApp(int slot,String app){
        modulesController.getPreferencesHelper().getPreferences().edit().putString("app_"+panels.name()+"_"+slot,app).apply();
    }
    /**
     * Opens the selector for one slot; the anonymous callback saves the choice under the same key
     * getApp reads and updates that slot's views in place without rebuilding the widget.
     */
    private void appSlotOnTap(int appSlot){
        new AppSelectorDialog(new AppSelectorInterface() {
            @Override
            public void appSelected(String packageName) {
                // The package name is saved before it is looked up, so the choice is stored even
                // if the lookup below throws.
                saveApp(appSlot,packageName);
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    if (packageInfo != null && packageInfo.applicationInfo != null) {
                        appIcons.get(appSlot).setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                        appTitles.get(appSlot).setText(packageInfo.applicationInfo.loadLabel(packageManager));
                        // Replaces whatever click listener the slot had, including the
                        // selector-opening one, so a tap now launches the chosen app; the
                        // long-press listener set in the constructor is left as it was.
                        appIcons.get(appSlot).setOnClickListener(v->Animate.buttonPressCallback(()->{
                            try{
                                Intent intent2 = packageManager.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName);
                                modulesController.getActivity().startActivity(intent2);
                            } catch (Exception e) {
                                Log.v("DMD2",e.toString());
                            }

                        }, appIcons.get(appSlot)));
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clearSlot() {
                // Storing an empty string makes the constructor treat the slot as unassigned the
                // next time the widget is built; the add-shortcut icon and the tap-to-pick
                // listener restore the same state immediately.
                saveApp(appSlot,"");
                appIcons.get(appSlot).setImageResource(R.drawable.ic_add_app_shortcut);
                appTitles.get(appSlot).setText("");
                appIcons.get(appSlot).setOnClickListener(v->Animate.buttonPressCallback(()-> appSlotOnTap(appSlot), appIcons.get(appSlot)));
            }
        }
                ,modulesController
                ,modulesController.getContext().getResources().getString(R.string.apps_widget_selection_dialog_title)
                ,modulesController.getContext().getResources().getString(R.string.apps_widget_clear_selection)
                ,modulesController.getContext().getResources().getString(R.string.cancel));
    }
    /**
     * Controller navigation always starts from slot 1, the top-left box.
     */
    public void enterControllerLockedMode(){
        app1_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
        selectedIcon=1;
    }
    /**
     * Clears all six highlights, not just the current one, and sets the selection back to 0 so
     * that key presses are ignored until the next enterControllerLockedMode.
     */
    public void exitControllerLockedMode(){
        app1_box.setBackgroundResource(0);
        app2_box.setBackgroundResource(0);
        app3_box.setBackgroundResource(0);
        app4_box.setBackgroundResource(0);
        app5_box.setBackgroundResource(0);
        app6_box.setBackgroundResource(0);
        selectedIcon=0;
    }
    /**
     * Each direction moves through the grid 1 2 / 3 4 / 5 6 by a fixed step, moving the accent
     * from the old box to the new one; a move that would leave the grid has no case and keeps the
     * current selection, e.g. right from slot 2 or up from slot 1.
     */
    public void onKeyPress(ControllerManager.controllerKeys key){
        switch (key){
            // Up moves back one row (subtracts 2); only slots 3 to 6 have a row above, e.g. 5 goes
            // to 3.
            case up:
                switch (selectedIcon){
                    case 6:
                        selectedIcon=4;
                        app4_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app6_box.setBackgroundResource(0);

                        break;
                    case 5:
                        selectedIcon=3;
                        app3_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app5_box.setBackgroundResource(0);
                        break;

                    case 4:
                        selectedIcon=2;
                        app2_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app4_box.setBackgroundResource(0);
                        break;
                    case 3:
                        selectedIcon=1;
                        app1_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app3_box.setBackgroundResource(0);
                        break;

                }
                break;
            // Down moves forward one row (adds 2); only slots 1 to 4 have a row below, e.g. 2 goes
            // to 4.
            case down:
                switch (selectedIcon){
                    case 4:
                        selectedIcon=6;
                        app6_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app4_box.setBackgroundResource(0);

                        break;
                    case 3:
                        selectedIcon=5;
                        app5_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app3_box.setBackgroundResource(0);
                        break;

                    case 2:
                        selectedIcon=4;
                        app4_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app2_box.setBackgroundResource(0);
                        break;
                    case 1:
                        selectedIcon=3;
                        app3_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app1_box.setBackgroundResource(0);
                        break;

                }
                break;
            // Left subtracts 1, and only the right-column slots 2, 4 and 6 have a neighbour to
            // their left.
            case left:
                switch (selectedIcon){
                    case 6:
                        selectedIcon=5;
                        app5_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app6_box.setBackgroundResource(0);

                        break;
                    case 4:
                        selectedIcon=3;
                        app3_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app4_box.setBackgroundResource(0);
                        break;

                    case 2:
                        selectedIcon=1;
                        app1_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app2_box.setBackgroundResource(0);
                        break;

                }
                break;
            // Right adds 1, and only the left-column slots 1, 3 and 5 have a neighbour to their
            // right.
            case right:
                switch (selectedIcon){
                    case 5:
                        selectedIcon=6;
                        app6_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app5_box.setBackgroundResource(0);

                        break;
                    case 3:
                        selectedIcon=4;
                        app4_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app3_box.setBackgroundResource(0);
                        break;

                    case 1:
                        selectedIcon=2;
                        app2_box.setBackgroundResource(R.drawable.main_buttons_contour_selected_accent);
                        app1_box.setBackgroundResource(0);
                        break;

                }
                break;
            // Slot n maps to appIcons index n-1; callOnClick runs whichever listener the slot
            // currently holds, launching its app or opening the selector. The widget's own lock
            // mode and the widgets manager's lock mode are then both exited, so the controller
            // returns to normal navigation.
            case enter:
                switch (selectedIcon){
                    case 1:
                        appIcons.get(0).callOnClick();
                        exitControllerLockedMode();
                        modulesController.getWidgetsManager().exitLockMode();
                        break;
                    case 2:
                        appIcons.get(1).callOnClick();
                        exitControllerLockedMode();
                        modulesController.getWidgetsManager().exitLockMode();
                        break;

                    case 3:
                        appIcons.get(2).callOnClick();
                        exitControllerLockedMode();
                        modulesController.getWidgetsManager().exitLockMode();
                        break;
                    case 4:
                        appIcons.get(3).callOnClick();
                        exitControllerLockedMode();
                        modulesController.getWidgetsManager().exitLockMode();
                        break;
                    case 5:
                        appIcons.get(4).callOnClick();
                        exitControllerLockedMode();
                        modulesController.getWidgetsManager().exitLockMode();
                        break;
                    case 6:
                        appIcons.get(5).callOnClick();
                        exitControllerLockedMode();
                        modulesController.getWidgetsManager().exitLockMode();
                        break;
                }
                break;
        }
    }



}
