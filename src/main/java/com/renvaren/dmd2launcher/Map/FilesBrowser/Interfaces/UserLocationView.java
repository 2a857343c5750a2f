/*
 * Shows a location detail panel over the map. It disables the bottom menu, inflates the panel
 * layout hidden, adds it to the given root and starts Animate.viewSlideInUp on it. The
 * animationEnd callback, which disables the bottom menu again, is run directly right after the
 * animation starts rather than being passed to it.
 */
package com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2launcher.R;

import org.oscim.layers.marker.MarkerItem;

public class UserLocationView {

    /**
     * Holds the panel from the most recent Show call.
     */
    private View InflatedView = null;


    public void Show(Activity context, ViewGroup root, MarkerItem item){

        com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance.getInstance().DisableBottomMenu(true);

        // The panel is inflated with attachToRoot false, so it uses root's layout parameters but
        // is added by the explicit addView below.
        InflatedView = context.getLayoutInflater().inflate(R.layout.map_filebrowser_location_view, root, false);
        InflatedView.setVisibility(View.INVISIBLE);

        root.addView(InflatedView);

        com.renvaren.dmd2_utils.Animate.animationEnd callback = () -> com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        Animate.viewSlideInUp(InflatedView);
        callback.complete();

    }

}
