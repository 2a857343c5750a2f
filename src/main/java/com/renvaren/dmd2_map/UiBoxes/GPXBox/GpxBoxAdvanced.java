/*
 * Shows an overlay box for one GpxFile inside a parent ViewGroup, with a switch that reverses the
 * file's orientation, a button that hands the file's tracks to the route calculator, and two
 * dialog buttons. The view is inflated lazily and kept in inflatedView until closeBox or
 * closeBoxAndBack removes it and clears the field. The next show after that rebuilds everything.
 * The two close paths tell GpxBoxInterface either to close the box or to go back to the root, so
 * the caller decides what follows.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;

public class GpxBoxAdvanced {

    private final MapInstance mapInstance;
    /**
     * Non-null only while the box is attached. Both close methods null it, so it also serves as
     * the "is open" flag that guards against closing twice.
     */
    private  View inflatedView;
    private ConstraintLayout dialogBox;
    private ConstraintLayout Open;
    private ConstraintLayout create_nav_route_fast;
    private final ViewGroup toAttachBoxes;

    private final GpxBoxInterface gpxBoxInterface;

    public GpxBoxAdvanced(MapInstance mapInstance, ViewGroup toAttachBoxes,GpxBoxInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    public void show(GpxFile gpxFile) {

        // Views and listeners are built only when nothing is attached yet. The lambdas capture the
        // gpxFile passed on this call and keep it until a close method clears inflatedView.
        if(inflatedView ==null) {
            inflatedView = mapInstance.getActivity().getLayoutInflater().inflate(R.layout.gpxbox_advanced, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);

            Open = inflatedView.findViewById(R.id.button_1);
            ConstraintLayout close = inflatedView.findViewById(R.id.button_2);


            SwitchMaterial revertOrientation = inflatedView.findViewById(R.id.revert_orientation_switch);
            // The switch starts from the file's current state, so reopening the box shows the
            // orientation that was last chosen.
            revertOrientation.setChecked(gpxFile.getIsReverted());
            revertOrientation.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Sets the flag on the file and also tells the GpxManager, so the model and the
                // manager's state both change from a single toggle.
                gpxFile.setReverted(isChecked);
                mapInstance.getGpxManager().invertGpxState(gpxFile,isChecked);
            });

            create_nav_route_fast = inflatedView.findViewById(R.id.create_nav_route_fast);
            create_nav_route_fast.setOnClickListener(view ->
            {
                        Animate.buttonPressCallback(() -> {
                            // Route calculation needs at least one track. A null or empty track
                            // list shows a toast instead and leaves the box open.
                            if (null!=gpxFile.getTracks() && !gpxFile.getTracks().isEmpty()) {
                                // Closes first, so the calculation dialog replaces this box
                                // instead of stacking on top of it.
                                closeBox();
                                mapInstance.getRouteCalculator().StartCalculationDialog(null, gpxFile, null);
                            }
                            else
                            {
                                //No tracks
                                Toast.makeText(mapInstance.getActivity(), mapInstance.getActivity().getString(R.string.gpx_manager_advanced_convert_no_tracks), Toast.LENGTH_LONG).show();
                            }
                        }, create_nav_route_fast);
            });

            Open.setOnClickListener(view -> {

                // Selected and unselected backgrounds depend on orientation. In landscape the
                // buttons sit left/right, otherwise top/bottom, and the drawables are chosen to
                // match.
                if (mapInstance.getActivity().getResources().getBoolean(R.bool.is_landscape)) {

                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {

                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(this::closeBoxAndBack, Open);
            });

            close.setOnClickListener(view -> {
                if (mapInstance.getActivity().getResources().getBoolean(R.bool.is_landscape)) {

                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {

                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(this::closeBox, close);
            });
        }
        // Kept invisible until after the next layout pass, so the fade-in starts from a hidden box
        // and not from a visible one.
        dialogBox.setVisibility(View.INVISIBLE);

        // removeView does nothing when the view is not a child. Removing first means a repeated
        // show re-adds the view without addView failing because it already has a parent.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);

        // Posted so the animation runs after the view has been attached and laid out.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }


    public void closeBox()
    {
        if(inflatedView!=null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            gpxBoxInterface.closeBox();
        }
    }

    public void closeBoxAndBack()
    {
        if(inflatedView!=null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            gpxBoxInterface.backToRoot();
        }
    }
}
