/*
 * Builds the panel for the default GPX track color. It has ten color circles and two switches that
 * decide which tracks the default color overrides. Every tap, every switch change and the initial
 * build go through setSelectedColorImage. That method stores the color number, marks the chosen
 * circle and pushes the color to the GPX manager according to the two switch states. The circle
 * fields are filled inside getView, so that method must run before setSelectedColorImage can be
 * used.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;

public class SettingsDefaults extends SettingsView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;
    /**
     * These stay null until getView inflates the layout; setSelectedColorImage dereferences all of
     * them.
     */
    private AppCompatImageView colorGreen,colorRed,colorBlack,colorCyan,colorYellow,colorMagenta,colorGray,colorDkGray,colorBlue,colorWhite;

    public SettingsDefaults(MapInstance mapInstance, ViewGroup toAttachView){
        this.mapInstance=mapInstance;
        this.toAttachView=toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_defaults, toAttachView, false);

            SwitchMaterial switchMaterial = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // The checked state is set before the listener exists, so the switch does not call
            // setSelectedColorImage while the color fields are still null.
            switchMaterial.setChecked(mapInstance.getPreferencesManagerMap().getOverwriteFileColor());
            switchMaterial.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setOverwriteFileColor(b);
                // The current color is re-applied so the new override rule is pushed to the tracks
                // at once, without the user picking a color again.
                setSelectedColorImage(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
            });

            SwitchMaterial enableRouteSwitchMaterial = inflatedView.findViewById(R.id.all_color_overwrite_switch);
            enableRouteSwitchMaterial.setChecked(mapInstance.getPreferencesManagerMap().getOverwriteUserColor());
            enableRouteSwitchMaterial.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setOverwriteUserColor(b);
                setSelectedColorImage(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
            });

            colorGreen = inflatedView.findViewById(R.id.color_green_circle);
            colorGreen.setColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN);
            // Each circle passes a fixed color number from 1 to 10; here green is 1, and these
            // numbers are what the preference stores and what the switch below maps back to
            // circles.
            colorGreen.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(1),colorGreen));

            colorRed = inflatedView.findViewById(R.id.color_red_circle);
            colorRed.setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
            colorRed.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(2),colorRed));

            colorBlack = inflatedView.findViewById(R.id.color_black_circle);
            colorBlack.setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.SRC_IN);
            colorBlack.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(3),colorBlack));

            colorCyan = inflatedView.findViewById(R.id.color_cyan_circle);
            colorCyan.setColorFilter(Color.CYAN, android.graphics.PorterDuff.Mode.SRC_IN);
            colorCyan.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(4),colorCyan));

            colorYellow = inflatedView.findViewById(R.id.color_yellow_circle);
            colorYellow.setColorFilter(Color.YELLOW, android.graphics.PorterDuff.Mode.SRC_IN);
            colorYellow.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(5),colorYellow));

            colorMagenta = inflatedView.findViewById(R.id.color_magenta_circle);
            colorMagenta.setColorFilter(Color.MAGENTA, android.graphics.PorterDuff.Mode.SRC_IN);
            colorMagenta.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(6),colorMagenta));

            colorGray = inflatedView.findViewById(R.id.color_gray_circle);
            colorGray.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
            colorGray.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(7),colorGray));

            colorDkGray = inflatedView.findViewById(R.id.color_dkgray_circle);
            colorDkGray.setColorFilter(Color.DKGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
            colorDkGray.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(8),colorDkGray));

            colorBlue = inflatedView.findViewById(R.id.color_blue_circle);
            colorBlue.setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);
            colorBlue.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(9),colorBlue));

            colorWhite = inflatedView.findViewById(R.id.color_white_circle);
            colorWhite.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            colorWhite.setOnClickListener(view -> Animate.buttonPressCallback(()->setSelectedColorImage(10),colorWhite));

            // Marks the stored color. This also writes the same value back and re-applies it to
            // the tracks each time the view is first built.
            setSelectedColorImage(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());

        }

        return inflatedView;
    }

    /**
     * Saves the color number, resets every circle to the plain drawable, marks only the matching
     * one, and then pushes the color to the tracks. A number outside 1 to 10 is still saved, but
     * no circle is shown as selected.
     */
    private void setSelectedColorImage(int color){
        mapInstance.getPreferencesManagerMap().setDefaultTrackColor(color);
        // All ten are reset first so that only one circle is ever shown as selected after the
        // switch below.
        colorGreen.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorRed.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorBlack.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorCyan.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorYellow.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorMagenta.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorDkGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorBlue.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));
        colorWhite.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle));

        switch (color){
            case 1:
                colorGreen.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 2:
                colorRed.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 3:
                colorBlack.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 4:
                colorCyan.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 5:
                colorYellow.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 6:
                colorMagenta.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 7:
                colorGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 8:
                colorDkGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 9:
                colorBlue.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;
            case 10:
                colorWhite.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_track_color_circle_selected));
                break;

        }

        // The four branches cover every combination of the two switches. With both on, every track
        // is recolored. With only the file switch on, tracks without a user-chosen color are
        // recolored. With only the user switch on, tracks with a user-chosen color are recolored.
        // With neither on, only tracks without their own color get the default.
        if(mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            // GpxUtils turns the number 1 to 10 into the color string used by the GPX manager.
            mapInstance.getGpxManager().setDefaultTrackColorOnAll(GpxUtils.getColorString(color));
        }else if(mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && !mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            mapInstance.getGpxManager().setDefaultTrackColorOnAllNonUserSpecified(GpxUtils.getColorString(color));
        }else if(!mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            mapInstance.getGpxManager().setDefaultTrackColorOnAllUserSpecified(GpxUtils.getColorString(color));
        }else if(!mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && !mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            mapInstance.getGpxManager().setDefaultTrackColorOnNoColorFile(GpxUtils.getColorString(color));
        }

    }

    @Override
    public void removeView() {
        // This only detaches the view; the fields keep their references, so a later getView
        // returns the same view.
        if(inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
