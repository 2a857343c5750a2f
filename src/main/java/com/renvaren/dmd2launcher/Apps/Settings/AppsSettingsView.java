/*
 * Opens and closes the app settings screen. loadView puts a layout with an exit button into the
 * controller's views container and adds a new AppsSettingsFragment, tagged
 * "App_Settings_Fragment", to R.id.main. unloadView removes both, forgets them, and calls
 * reloadList on the callback. The exit button hands Animate.buttonPressCallback a callback that
 * posts unloadView to the main thread handler.
 */
package com.renvaren.dmd2launcher.Apps.Settings;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class AppsSettingsView {
    private final ModulesController modulesController;
    private final AppsSettingsInterface appsSettingsInterface;
    private View layoutView;
    private ConstraintLayout exitButton;
    private Fragment fragment;

    private ViewGroup container() {
        return (ViewGroup) modulesController.getViewsContainer();
    }

    public AppsSettingsView(ModulesController modulesController, AppsSettingsInterface appsSettingsInterface) {
        this.modulesController = modulesController;
        this.appsSettingsInterface = appsSettingsInterface;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void loadView() {
        if (layoutView == null) {
            layoutView = modulesController.getInflater().inflate(R.layout.settings_with_exit, container(), false);
            exitButton = layoutView.findViewById(R.id.button_container);

            exitButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::unloadView), exitButton));
        } else {
            // Reached only when loadView runs twice without unloadView in between; the view is
            // detached first because addView rejects a child that still has a parent.
            ViewParent parent = layoutView.getParent();

            if (parent instanceof ViewGroup) {
                ViewGroup originalParent = (ViewGroup) parent;
                originalParent.removeView(layoutView);
            }
        }

        if (layoutView.getParent() == null) {
            container().addView(layoutView);
        }

        {
            // An earlier fragment with this tag is removed so repeated loadView calls leave just
            // one, and each call then adds a fresh fragment wired to the controller's view model.
            Fragment settingsFragment = modulesController.getFragmentManager().findFragmentByTag("App_Settings_Fragment");

            if (settingsFragment != null) {
                modulesController.getFragmentManager().beginTransaction().remove(settingsFragment).commit();
            }
            AppsSettingsFragment appsSettingsFragment = new AppsSettingsFragment();
            appsSettingsFragment.setViewModel(modulesController.getViewModel());
            fragment = appsSettingsFragment;

            // The fragment sits in R.id.main, apart from layoutView, so unloadView has to remove
            // each of them on its own.
            modulesController.getFragmentManager().beginTransaction().add(R.id.main, fragment,"App_Settings_Fragment").commit();
        }
    }

    public void unloadView() {
        if (fragment != null)
        {
            modulesController.getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        fragment = null;
        if (layoutView != null) {
            ViewParent parent = layoutView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup originalParent = (ViewGroup) parent;
                originalParent.removeView(layoutView);
            }
            layoutView = null;
            exitButton = null;
        }
        // Called on every unloadView, even when nothing was loaded.
        appsSettingsInterface.reloadList();
    }
}
