/*
 * Shows the settings screen. loadView puts the settings_2022 layout into the controller's views
 * container and adds a new SettingsFragment, tagged "Settings_Fragment", with the controller's
 * view model set. unloadView pauses, removes both and clears the fields. onPause pauses and drops
 * any MenuEditorView that getMenuEditorView kept.
 */
package com.renvaren.dmd2launcher.Settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.Menu.MenuEditor.MenuEditorView;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

public class Settings {


    private final ModulesController modulesController;
    private Fragment fragment;
    private View layoutView;

    private MenuEditorView menuEditorView;

    public Settings(ModulesController modulesController) {
        this.modulesController = modulesController;
    }

    public void loadView()
    {
        // The layout is inflated once, with attachToRoot false, so the only attach happens at
        // addView below. On a repeat call the existing view is detached first, because addView
        // throws for a view that still has a parent.
        if (layoutView == null)
        {
            layoutView = modulesController.getInflater().inflate(R.layout.settings_2022, (ViewGroup) modulesController.getViewsContainer(), false);
        }else{
            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
        }

        ((ViewGroup) modulesController.getViewsContainer()).addView(layoutView);

        // Removing any fragment left under the same tag stops settings fragments from piling up
        // over repeated loadView calls.
        Fragment old = modulesController.getFragmentManager().findFragmentByTag("Settings_Fragment");
        if (old != null) modulesController.getFragmentManager().beginTransaction().remove(old).commit();


        SettingsFragment fragment = new SettingsFragment();
        fragment.setViewModel(modulesController.getViewModel());
        this.fragment = fragment;

        modulesController.getFragmentManager().beginTransaction()
                .add(R.id.main, this.fragment, "Settings_Fragment")
                .commit();

    }

    public void onPause()
    {
        if (menuEditorView != null) menuEditorView.onPause();
        menuEditorView = null;

    }

    public void onResume()
    {

    }

    public void unloadView()
    {
        if (layoutView != null)
        {
            onPause();
            if (fragment != null)  modulesController.getFragmentManager().beginTransaction().remove(fragment).commit();
            fragment = null;

            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
            layoutView = null;
        }
    }



    /**
     * Returns nothing: it unloads any current editor and keeps a new one, which onPause later
     * pauses and drops.
     */
    public void getMenuEditorView()
    {
        if (menuEditorView != null) menuEditorView.unloadView();
        menuEditorView = new MenuEditorView(modulesController);
    }


}
