/*
 * Wires up a twelve-circle color picker and a portrait-only details panel for GPX dialogs.
 * COLOR_NAMES, COLOR_VALUES and COLOR_BUTTON_IDS are parallel by index, giving the reported name,
 * the tint and the view id of each circle. A caller collects the circles with findColorButtons,
 * tints them and attaches click handlers with setupColorButtons, and marks the current choice with
 * setSelectedColorImage. toggleOptions and setOptions show or hide a details box and resize
 * appsGrid, but only when the is_landscape resource is false.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class GpxBoxHelper {

    /**
     * Receives the COLOR_NAMES entry of the tapped circle, delivered through the map's main-thread
     * handler.
     */
    public interface OnColorSelected {
        void onColorSelected(String color);
    }

    /**
     * Index i here, in COLOR_VALUES and in COLOR_BUTTON_IDS must describe the same circle;
     * reordering one array alone mismatches tint, id and reported name.
     */
    public static final String[] COLOR_NAMES = {
            "Green", "Red", "Black", "Cyan", "Yellow", "Magenta",
            "Gray", "Dark Gray", "Blue", "White", "Orange", "Purple"
    };

    public static final int[] COLOR_VALUES = {
            android.graphics.Color.GREEN,
            android.graphics.Color.RED,
            android.graphics.Color.BLACK,
            android.graphics.Color.CYAN,
            android.graphics.Color.YELLOW,
            android.graphics.Color.MAGENTA,
            android.graphics.Color.GRAY,
            android.graphics.Color.DKGRAY,
            android.graphics.Color.BLUE,
            android.graphics.Color.WHITE,
            -30720,
            -8388480
    };

    private static final int[] COLOR_BUTTON_IDS = {
            R.id.color_green_circle,
            R.id.color_red_circle,
            R.id.color_black_circle,
            R.id.color_cyan_circle,
            R.id.color_yellow_circle,
            R.id.color_magenta_circle,
            R.id.color_gray_circle,
            R.id.color_dkgray_circle,
            R.id.color_blue_circle,
            R.id.color_white_circle,
            R.id.color_orange_circle,
            R.id.color_purple_circle
    };

    /**
     * Result has the length and order of COLOR_BUTTON_IDS; an id not found in view leaves null in
     * its slot, which the other helpers skip.
     */
    public static AppCompatImageView[] findColorButtons(View view) {
        AppCompatImageView[] colorButtons = new AppCompatImageView[COLOR_BUTTON_IDS.length];
        for (int i = 0; i < COLOR_BUTTON_IDS.length; i++) {
            colorButtons[i] = view.findViewById(COLOR_BUTTON_IDS[i]);
        }
        return colorButtons;
    }

    /**
     * Indexes COLOR_VALUES and COLOR_NAMES by i, so colorButtons must be no longer than those
     * arrays, as the findColorButtons result is.
     */
    public static void setupColorButtons(AppCompatImageView[] colorButtons, MapInstance mapInstance, OnColorSelected callback) {
        for (int i = 0; i < colorButtons.length; i++) {
            if (colorButtons[i] == null) continue;
            colorButtons[i].setColorFilter(COLOR_VALUES[i]);
            // Copied into per-iteration locals because the lambda cannot capture the changing loop
            // index.
            String colorName = COLOR_NAMES[i];
            AppCompatImageView button = colorButtons[i];
            button.setOnClickListener(view ->
                    Animate.buttonPressCallback(() ->
                            mapInstance.getMainThreadHandler().post(() -> callback.onColorSelected(colorName)), button));
        }
    }

    public static void setSelectedColorImage(Context context, AppCompatImageView[] colorButtons, String selectedColor) {
        if (colorButtons == null || selectedColor == null) return;
        // Every circle is reset to the plain drawable first, so at most one ends up selected.
        for (AppCompatImageView btn : colorButtons) {
            if (btn != null) btn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.gpx_track_color_circle));
        }
        int selectedIndex = -1;
        // A few extra names share a circle, e.g. "Dark Red" gives index 1, the Red circle; any
        // other name leaves -1 and no circle is marked.
        switch (selectedColor) {
            case "Green": selectedIndex = 0; break;
            case "Dark Red":
            case "Red": selectedIndex = 1; break;
            case "Black": selectedIndex = 2; break;
            case "Cyan": selectedIndex = 3; break;
            case "Dark Yellow":
            case "Yellow": selectedIndex = 4; break;
            case "Magenta": selectedIndex = 5; break;
            case "Light Gray":
            case "Gray": selectedIndex = 6; break;
            case "Dark Gray": selectedIndex = 7; break;
            case "Blue": selectedIndex = 8; break;
            case "White": selectedIndex = 9; break;
            case "Orange": selectedIndex = 10; break;
            case "Purple": selectedIndex = 11; break;
        }
        if (selectedIndex >= 0 && selectedIndex < colorButtons.length && colorButtons[selectedIndex] != null) {
            colorButtons[selectedIndex].setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.gpx_track_color_circle_selected));
        }
    }

    /**
     * In portrait the flag is inverted and applied, e.g. true in hides detailsBox and returns
     * false; in landscape nothing changes and the flag is returned as given.
     */
    public static boolean toggleOptions(com.renvaren.dmd2launcher.Map.MapInstance mapInstance, androidx.constraintlayout.widget.ConstraintLayout contentLayout, android.view.View detailsBox, boolean activateLandscape) {
        if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return setOptions(mapInstance, contentLayout, detailsBox, !activateLandscape);
        }
        return activateLandscape;
    }

    /**
     * Active shows detailsBox and gives appsGrid a vertical weight of 42 instead of 100; the
     * layout's constraints are cloned, edited and reapplied. Returns active in both orientations.
     */
    public static boolean setOptions(com.renvaren.dmd2launcher.Map.MapInstance mapInstance, androidx.constraintlayout.widget.ConstraintLayout contentLayout, android.view.View detailsBox, boolean active) {
        if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            detailsBox.setVisibility(active ? android.view.View.VISIBLE : android.view.View.GONE);
            androidx.constraintlayout.widget.ConstraintSet cSet = new androidx.constraintlayout.widget.ConstraintSet();
            cSet.clone(contentLayout);
            cSet.setVerticalWeight(R.id.appsGrid, active ? 42.0f : 100f);
            cSet.applyTo(contentLayout);
        }
        return active;
    }
}
