/*
 * Shows six app shortcut slots in a layout picked from the panel kind and the screen orientation,
 * and stores each slot's package name in the profile preferences. loadView attaches the layout and
 * then calls postStartActions, which looks up every stored package on a background thread and
 * posts the icons, labels and listeners to the main thread. A tap on a resolved slot launches that
 * app. A tap on an empty or unresolvable slot, or a long press on any slot, opens
 * AppSelectorDialog, whose callbacks save or clear the slot and redraw it. Remote controller keys
 * move a highlight over the six boxes through selectedIcon, and button_1 clicks the highlighted
 * icon.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Apps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.List;

public class AppsWidget extends Widget{

    /**
     * The six boxes only carry the controller highlight background; the icons inside them hold the
     * click and long-press listeners.
     */
    private final ConstraintLayout app1_box;
    private final ConstraintLayout app2_box;
    private final ConstraintLayout app3_box;
    private final ConstraintLayout app4_box;
    private final ConstraintLayout app5_box;
    private final ConstraintLayout app6_box;

    /**
     * List index 0..5 is the slot number used in preference keys, and selectedIcon n refers to
     * index n-1.
     */
    private final List<AppCompatImageView> appIcons;
    private final List<AppCompatTextView> appTitles;

    /**
     * The panel name and panelPosition both go into every preference key, so each widget instance
     * keeps its own six slots.
     */
    private final WidgetData.WidgetPanels panels;
    private final int panelPosition;

    private final ModulesController modulesController;
    private final View container;

    private final PackageManager packageManager;

    private final View inflatedLayoutView;

    /**
     * 0 means no box is highlighted, and 1..6 name the highlighted box; it is only read and
     * written inside runnables posted to the main thread handler.
     */
    private int selectedIcon = 0;

    public AppsWidget(ModulesController modulesController, View container, WidgetData.WidgetPanels panel, int panelPosition){

        this.modulesController = modulesController;
        this.panelPosition = panelPosition;
        this.container = container;
        this.panels =panel;
        this.packageManager = modulesController.getContext().getPackageManager();

        // The portrait branches of center_top and center_bottom inflate the same portrait layout,
        // and any panel not listed here falls back to the generic panels layout.
        switch (panel){
            case center_top:
                if(container.getResources().getBoolean(R.bool.is_landscape)){
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_center_top,(ViewGroup) container,false);
                }else{
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_center_bottom_portrait,(ViewGroup) container,false);
                }
                break;
            case center_bottom:
            if(container.getResources().getBoolean(R.bool.is_landscape)){
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_center_bottom,(ViewGroup) container,false);
            }else{
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_center_bottom_portrait,(ViewGroup) container,false);
            }
            break;
            case bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_bottom,(ViewGroup) container,false);
                break;
            case apps_favorites:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.apps_view_favorites,(ViewGroup) container,false);
                break;
            default:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_panels,(ViewGroup) container,false);
                break;
        }

        // Every layout chosen above must define all six box, icon and name ids; a missing id
        // leaves null here and later highlight or listener calls throw.
        app1_box = inflatedLayoutView.findViewById(R.id.app1_box);
        app2_box = inflatedLayoutView.findViewById(R.id.app2_box);
        app3_box = inflatedLayoutView.findViewById(R.id.app3_box);
        app4_box = inflatedLayoutView.findViewById(R.id.app4_box);
        app5_box = inflatedLayoutView.findViewById(R.id.app5_box);
        app6_box = inflatedLayoutView.findViewById(R.id.app6_box);

        // Icons and titles are added in slot order so that appIcons.get(i) and appTitles.get(i)
        // always belong to slot i.
        appIcons = new ArrayList<>();
        appIcons.add(inflatedLayoutView.findViewById(R.id.app1_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app2_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app3_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app4_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app5_icon));
        appIcons.add(inflatedLayoutView.findViewById(R.id.app6_icon));

        appTitles = new ArrayList<>();
        appTitles.add(inflatedLayoutView.findViewById(R.id.app1_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app2_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app3_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app4_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app5_name));
        appTitles.add(inflatedLayoutView.findViewById(R.id.app6_name));
    }

    /**
     * Package lookups run through runSingleThread, off the main thread. Every view change,
     * including setting listeners, is posted to the main thread handler because views must only be
     * touched there.
     */
    private void postStartActions(){
        modulesController.runSingleThread(()-> {
            PackageInfo packageInfo;
            // curr tracks the slot index alongside the for-each loop and is increased once at the
            // end of each pass.
            int curr = 0;
            for (AppCompatImageView icon : appIcons){
                // An empty string is getApp's default, so an unset slot and a cleared slot look
                // the same here.
                String app = getApp(curr);
                if(!app.isEmpty()){
                    try {
                        // API 33 and above use the PackageInfoFlags overload; older releases use
                        // the int-flag overload, with no extra flags in either case.
                        if (Build.VERSION.SDK_INT >= 33){
                            packageInfo = packageManager.getPackageInfo(app, PackageManager.PackageInfoFlags.of(0));
                        }else{
                            packageInfo = packageManager.getPackageInfo(app, 0);
                        }
                        if(packageInfo != null && packageInfo.applicationInfo != null){
                            // Effectively final copies are needed because the loop variables
                            // change before the posted lambdas run.
                            final PackageInfo finalPackageInfo = packageInfo;
                            int finalCurr = curr;
                            // loadIcon and loadLabel run inside the posted runnable, so they
                            // execute on the main thread, not on the lookup thread.
                            modulesController.getMainThreadHandler().post(()-> {
                                icon.setImageDrawable(finalPackageInfo.applicationInfo.loadIcon(packageManager));
                                appTitles.get(finalCurr).setText(finalPackageInfo.applicationInfo.loadLabel(packageManager));
                            });
                            try {
                                final PackageInfo finalPackageInfo1 = packageInfo;
                                // Click path: the press animation runs on the icon and its
                                // callback posts the launch. Any exception while getting or
                                // starting the launch intent is only logged under the DMD2 tag.
                                modulesController.getMainThreadHandler().post(()->icon.setOnClickListener((view)
                                        -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                                    try {
                                        Intent returnIntent = packageManager.getLaunchIntentForPackage(finalPackageInfo1.applicationInfo.packageName);
                                        modulesController.getContext().startActivity(returnIntent);
                                    } catch (Exception e) {
                                        Log.v("DMD2", e.toString());
                                    }
                                }),icon)));
                            }catch (Exception ignored){

                            }
                        }else{
                            // Unresolvable package: tapping opens the app selector
                            int finalCurr1 = curr;
                            // Same fallback as an empty slot: after the press animation, the tap
                            // opens the selector for this slot.
                            modulesController.getMainThreadHandler().post(()->icon.setOnClickListener((view)->
                                    Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> appSlotOnTap(finalCurr1)),icon)));
                        }
                    } catch (Exception ignored) {
                        int finalCurr1 = curr;
                        modulesController.getMainThreadHandler().post(()->icon.setOnClickListener((view)
                                -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> appSlotOnTap(finalCurr1)),icon)));
                    }
                }else{
                    // Empty slot: the tap opens the selector, so the user can assign an app.
                    int finalCurr1 = curr;
                    modulesController.getMainThreadHandler().post(()->icon.setOnClickListener((view)
                            -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> appSlotOnTap(finalCurr1)),icon)));
                }
                // Long press always lets the user change the slot's app
                int finalCurr = curr;
                // Returning true consumes the long press, so the normal click does not also fire.
                // A resolved slot can therefore still be reassigned without launching its app.
                modulesController.getMainThreadHandler().post(()->icon.setOnLongClickListener((view)->{
                    Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> appSlotOnTap(finalCurr)),icon);
                    return true;
                }));
                curr++;
            }
        });
    }

    @Override
    public void loadView() {
        // Attaches the layout before filling it. Each call runs postStartActions again, which
        // re-reads the preferences and replaces every slot's listeners.
        if(inflatedLayoutView != null){
            ((ViewGroup) container).addView(inflatedLayoutView);
            postStartActions();
        }
    }

    @Override
    public void removeView() {
        // Only detaches the layout, so the fields and listeners stay in place for a later
        // loadView.
        if(inflatedLayoutView != null){
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }
    }

    @Override
    public void destroyView() {

    }

    private String getApp(int app){
        // The key joins the panel enum name, panelPosition and the slot index; for example, panel
        // bottom, position 2, slot 0 gives "app_bottom_2_0". A missing key returns "".
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("app_"+panels.name()+"_"+ panelPosition +"_"+app,"");
    }

    private void saveApp(int app, String packageName){
        // Uses the same key format as getApp, and apply writes asynchronously. Saving "" makes the
        // slot read as empty on the next load.
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("app_"+panels.name()+"_"+ panelPosition +"_"+app,packageName).apply();
    }

    /**
     * Builds the callbacks for one slot and hands them to a new AppSelectorDialog together with
     * its title, clear label and cancel label. Unlike postStartActions, the callbacks change the
     * slot's views directly without posting to the main thread.
     */
    private void appSlotOnTap(int appSlot){
        AppSelectorInterface appSelectorInterface = new AppSelectorInterface() {
            @Override
            public void appSelected(String packageName) {
                // The choice is saved before the lookup, so the name stays stored even if the
                // lookup below throws.
                saveApp(appSlot, packageName);
                PackageInfo packageInfo;
                try {
                    if (Build.VERSION.SDK_INT >= 33){
                        packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
                    }else{
                        packageInfo = packageManager.getPackageInfo(packageName, 0);
                    }
                    // On success the slot is redrawn the same way postStartActions draws it, and
                    // its click listener now launches the chosen app.
                    if(packageInfo != null && packageInfo.applicationInfo !=null){
                        appIcons.get(appSlot).setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                        appTitles.get(appSlot).setText(packageInfo.applicationInfo.loadLabel(packageManager));
                        appIcons.get(appSlot).setOnClickListener((view)-> Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(() -> {
                            try {
                                // packageInfo is effectively final in this scope, so the lambda
                                // can capture it directly with no extra copy.
                                Intent returnIntent = packageManager.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName);
                                modulesController.getContext().startActivity(returnIntent);
                            }catch (Exception e){
                                Log.v("DMD2",e.toString());
                            }
                        }),appIcons.get(appSlot)));
                    }
                }catch (Exception ignored){

                }
            }

            @Override
            public void clearSlot() {
                // Clearing writes "" so getApp reports the slot empty, then shows the plus icon
                // and makes a tap reopen the selector. The existing long-press listener is left
                // unchanged.
                saveApp(appSlot, "");
                appIcons.get(appSlot).setImageResource(R.drawable.global_plus_round_icon);
                appTitles.get(appSlot).setText("");
                appIcons.get(appSlot).setOnClickListener((view)-> Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(() -> appSlotOnTap(appSlot)),appIcons.get(appSlot)));
            }
        };
        new AppSelectorDialog(appSelectorInterface,
                modulesController,
                modulesController.getContext().getResources().getString(R.string.home_widget_apps_selection_dialog_title),
                modulesController.getContext().getResources().getString(R.string.home_widget_apps_clear_selection),
                modulesController.getContext().getResources().getString(R.string.cancel));
    }

    @Override
    public void enterControllerLockedMode() {
        // Entering controller mode always starts the highlight on box 1, whatever was chosen
        // before.
        modulesController.getMainThreadHandler().post(()->{
            app1_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
            selectedIcon = 1;
        });
    }

    @Override
    public void exitControllerLockedMode() {
        // Clears all six backgrounds instead of only the selected one, and resets selectedIcon to
        // 0 so that arrow keys match no case until controller mode is entered again.
        modulesController.getMainThreadHandler().post(()->{
            app1_box.setBackgroundResource(0);
            app2_box.setBackgroundResource(0);
            app3_box.setBackgroundResource(0);
            app4_box.setBackgroundResource(0);
            app5_box.setBackgroundResource(0);
            app6_box.setBackgroundResource(0);
            selectedIcon = 0;
        });
    }

    @Override
    public boolean getGotControllerActions() {
        // Always reports true.
        return true;
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes controllerKey) {
        // All key handling is posted to the main thread, so selectedIcon and the box backgrounds
        // change in the same place as the enter and exit methods.
        modulesController.getMainThreadHandler().post(()-> {
            switch (controllerKey){
                case right:
                    // The boxes form a grid two wide, since up and down move by two. For
                    // apps_favorites, right moves through 1 to 6 in order, so from box 2 it wraps
                    // to box 3 on the next row. Other panels only move from the left column to the
                    // right (1→2, 3→4, 5→6), so right on an even box does nothing.
                    switch (panels){
                        case apps_favorites:
                            switch (selectedIcon){
                                case 1:
                                    selectedIcon = 2;
                                    app2_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app1_box.setBackgroundResource(0);
                                    break;
                                case 2:
                                    selectedIcon = 3;
                                    app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app2_box.setBackgroundResource(0);
                                    break;
                                case 3:
                                    selectedIcon = 4;
                                    app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app3_box.setBackgroundResource(0);
                                    break;
                                case 4:
                                    selectedIcon = 5;
                                    app5_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app4_box.setBackgroundResource(0);
                                    break;
                                case 5:
                                    selectedIcon = 6;
                                    app6_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app5_box.setBackgroundResource(0);
                                    break;
                            }
                            break;
                        default:
                            switch (selectedIcon) {
                                case 1:
                                    selectedIcon = 2;
                                    app2_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app1_box.setBackgroundResource(0);
                                    break;
                                case 3:
                                    selectedIcon = 4;
                                    app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app3_box.setBackgroundResource(0);
                                    break;
                                case 5:
                                    selectedIcon = 6;
                                    app6_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app5_box.setBackgroundResource(0);
                                    break;
                            }
                            break;
                    }
                    break;
                case left:
                    // Mirror of the right key: apps_favorites steps back in order (for example
                    // 3→2), while other panels only move from the right column to the left.
                    switch (panels) {
                        case apps_favorites:
                            switch (selectedIcon) {
                                case 2:
                                    selectedIcon = 1;
                                    app1_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app2_box.setBackgroundResource(0);
                                    break;
                                case 3:
                                    selectedIcon = 2;
                                    app2_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app3_box.setBackgroundResource(0);
                                    break;
                                case 4:
                                    selectedIcon = 3;
                                    app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app4_box.setBackgroundResource(0);
                                    break;
                                case 5:
                                    selectedIcon = 4;
                                    app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app5_box.setBackgroundResource(0);
                                    break;
                                case 6:
                                    selectedIcon = 5;
                                    app5_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app6_box.setBackgroundResource(0);
                                    break;
                            }
                            break;
                        default:
                            switch (selectedIcon) {
                                case 2:
                                    selectedIcon = 1;
                                    app1_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app2_box.setBackgroundResource(0);
                                    break;
                                case 4:
                                    selectedIcon = 3;
                                    app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app4_box.setBackgroundResource(0);
                                    break;
                                case 6:
                                    selectedIcon = 5;
                                    app5_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    app6_box.setBackgroundResource(0);
                                    break;
                            }
                            break;
                    }
                    break;
                case up:
                    // Moves up one row by subtracting two, for example 4→2. Boxes 1 and 2 have no
                    // case, so up does nothing on the top row.
                    switch (selectedIcon){
                        case 3:
                            selectedIcon = 1;
                            app1_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app3_box.setBackgroundResource(0);
                            break;
                        case 4:
                            selectedIcon = 2;
                            app2_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app4_box.setBackgroundResource(0);
                            break;
                        case 5:
                            selectedIcon = 3;
                            app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app5_box.setBackgroundResource(0);
                            break;
                        case 6:
                            selectedIcon = 4;
                            app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app6_box.setBackgroundResource(0);
                            break;
                    }
                    break;
                case down:
                    // Moves down one row by adding two, for example 3→5. Boxes 5 and 6 have no
                    // case, so down does nothing on the bottom row.
                    switch (selectedIcon){
                        case 1:
                            selectedIcon = 3;
                            app3_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app1_box.setBackgroundResource(0);
                            break;
                        case 2:
                            selectedIcon = 4;
                            app4_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app2_box.setBackgroundResource(0);
                            break;
                        case 3:
                            selectedIcon = 5;
                            app5_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app3_box.setBackgroundResource(0);
                            break;
                        case 4:
                            selectedIcon = 6;
                            app6_box.setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                            app4_box.setBackgroundResource(0);
                            break;

                    }
                    break;
                case button_2:
                    // Clears the highlight and then hands focus back through the home manager.
                    exitControllerLockedMode();
                    modulesController.getHomeManager().exitWidgetFocus();
                    break;
                case button_1:
                    // Runs the selected icon's current click listener (index selectedIcon-1),
                    // which either launches its app or opens the selector. The mode is then left
                    // through exitControllerLockedMode, whose reset is posted and runs after this
                    // runnable. With selectedIcon at 0 nothing matches.
                    switch (selectedIcon){
                        case 1:
                            appIcons.get(0).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 2:
                            appIcons.get(1).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 3:
                            appIcons.get(2).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 4:
                            appIcons.get(3).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 5:
                            appIcons.get(4).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                        case 6:
                            appIcons.get(5).callOnClick();
                            exitControllerLockedMode();
                            modulesController.getHomeManager().exitLockMode();
                            break;
                    }
                    break;
            }
        });
    }

    @Override
    public String getWidgetShortName() {
        // The name comes from the localized string resource each time it is requested.
        return modulesController.getContext().getString(R.string.home_widget_apps_title);
    }
}
