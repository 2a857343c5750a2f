/*
 * Builds, on first request, a panel for the default track colour. It has ten colour circles, each
 * tinted with a platform colour and tied to an index from 1 to 10, plus two switches that decide
 * which loaded tracks receive that colour. setSelectedColorImage handles every change: it stores
 * the index, resets all circles to the plain drawable, marks the chosen one, and calls one of four
 * GPX manager methods picked from the two switch preferences. Both switch listeners run it again
 * with the stored colour, so toggling a switch re-applies the current colour under the new scope.
 * The circles are kept as fields because setSelectedColorImage uses them after getView returns.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class SettingsDefaults extends SettingsView {

    private final MapInstance mapInstance;

    private final ViewGroup toAttachView;
    private View inflatedView;
    /**
     * Assigned only inside getView, so setSelectedColorImage must not run before the view is first
     * built.
     */
    private AppCompatImageView colorGreen;
    private AppCompatImageView colorRed;
    private AppCompatImageView colorBlack;
    private AppCompatImageView colorCyan;
    private AppCompatImageView colorYellow;
    private AppCompatImageView colorMagenta;
    private AppCompatImageView colorGray;
    private AppCompatImageView colorDkGray;
    private AppCompatImageView colorBlue;
    private AppCompatImageView colorWhite;


    public SettingsDefaults(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;

        this.toAttachView = toAttachView;
    }


    @Override
    public View getView() {
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_defaults, toAttachView, false);
            // Despite its id, this switch is bound to the overwrite-file-colour preference.
            final MaterialSwitch override = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            override.setChecked(mapInstance.getPreferencesManagerMap().getOverwriteFileColor());
            // The preference is saved before setSelectedColorImage runs, because that method reads
            // both flags to choose which tracks to recolour.
            override.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setOverwriteFileColor(isChecked);
                setSelectedColorImage(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());

            });
            final MaterialSwitch overrideAll = inflatedView.findViewById(R.id.all_color_overwrite_switch);
            // Bound to the overwrite-user-colour preference; its listener follows the same
            // save-then-reapply order.
            overrideAll.setChecked(mapInstance.getPreferencesManagerMap().getOverwriteUserColor());
            overrideAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setOverwriteUserColor(isChecked);
                setSelectedColorImage(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());

            });

            colorGreen = inflatedView.findViewById(R.id.color_green_circle);
            // SRC_IN keeps the drawable's shape and replaces its colour. The filter is set on the
            // ImageView, so it still applies after setSelectedColorImage swaps the drawable.
            colorGreen.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
            // Index order across the ten circles is green 1, red 2, black 3, cyan 4, yellow 5,
            // magenta 6, gray 7, dark gray 8, blue 9, white 10. The same index is stored and
            // passed to GpxUtils.getColorString.
            colorGreen.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(1), colorGreen));

            colorRed = inflatedView.findViewById(R.id.color_red_circle);
            colorRed.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            colorRed.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(2), colorRed));

            colorBlack = inflatedView.findViewById(R.id.color_black_circle);
            colorBlack.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            colorBlack.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(3), colorBlack));

            colorCyan = inflatedView.findViewById(R.id.color_cyan_circle);
            colorCyan.setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
            colorCyan.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(4), colorCyan));

            colorYellow = inflatedView.findViewById(R.id.color_yellow_circle);
            colorYellow.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
            colorYellow.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(5), colorYellow));

            colorMagenta = inflatedView.findViewById(R.id.color_magenta_circle);
            colorMagenta.setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
            colorMagenta.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(6), colorMagenta));

            colorGray = inflatedView.findViewById(R.id.color_gray_circle);
            colorGray.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            colorGray.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(7), colorGray));

            colorDkGray = inflatedView.findViewById(R.id.color_dkgray_circle);
            colorDkGray.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            colorDkGray.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(8), colorDkGray));

            colorBlue = inflatedView.findViewById(R.id.color_blue_circle);
            colorBlue.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
            colorBlue.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(9), colorBlue));

            colorWhite = inflatedView.findViewById(R.id.color_white_circle);
            colorWhite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            colorWhite.setOnClickListener(v -> Animate.buttonPressCallback(() -> setSelectedColorImage(10), colorWhite));

            // Marks the saved colour. Because it goes through setSelectedColorImage, building the
            // view also re-saves that colour and re-applies it to tracks.
            setSelectedColorImage(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
        }
        return inflatedView;
    }

    // selected is the stored color index, 1 (green) through 10 (white)
    private void setSelectedColorImage(int selected) {

        // Stored before any redraw. An index outside 1 to 10 is still stored and passed on, but
        // leaves every circle unselected.
        mapInstance.getPreferencesManagerMap().setDefaultTrackColor(selected);
        // Every circle is first reset to the plain drawable, so that afterwards at most the chosen
        // one shows the selected drawable. Each call loads a separate drawable instance.
        colorGreen.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorBlack.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorCyan.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorYellow.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorMagenta.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorDkGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorBlue.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorWhite.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorRed.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));

        // At most one branch of this chain matches, so only one circle is marked.
        if (selected == 1) {
            colorGreen.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 2) {
            colorRed.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 3) {
            colorBlack.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 4) {
            colorCyan.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 5) {
            colorYellow.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 6) {
            colorMagenta.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 7) {
            colorGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 8) {
            colorDkGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 9) {
            colorBlue.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }
        else if (selected == 10) {
            colorWhite.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
        }


        // Together the four branches cover every combination of the two flags: both on recolours
        // all tracks, file-only skips user-specified ones, user-only touches only user-specified
        // ones, and neither touches only files without a colour. For example, file on and user off
        // reaches setDefaultTrackColorOnAllNonUserSpecified. The flags are read again in each
        // condition, so the final else-if is true whenever it is reached.
        if (mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && mapInstance.getPreferencesManagerMap().getOverwriteUserColor()) {
            mapInstance.getGpxManager().setDefaultTrackColorOnAll(GpxUtils.getColorString(selected));
        } else if (mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && !mapInstance.getPreferencesManagerMap().getOverwriteUserColor()) {
            mapInstance.getGpxManager().setDefaultTrackColorOnAllNonUserSpecified(GpxUtils.getColorString(selected));
        } else if (!mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && mapInstance.getPreferencesManagerMap().getOverwriteUserColor()) {
            mapInstance.getGpxManager().setDefaultTrackColorOnAllUserSpecified(GpxUtils.getColorString(selected));
        } else if (!mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && !mapInstance.getPreferencesManagerMap().getOverwriteUserColor()) {
            mapInstance.getGpxManager().setDefaultTrackColorOnNoColorFile(GpxUtils.getColorString(selected));
        }
    }


    @Override
    public void removeView() {
        // Guards a call made before getView; otherwise detaches the cached view.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }

    }
}
