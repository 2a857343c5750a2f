/*
 * Shows a sliding info box over the map for a long-pressed point, with its coordinates and buttons
 * to close, navigate, share or save. OpenWaypointBox inflates the box into the map container,
 * hides the bottom menu, and wires each button so that a short press animation plays before its
 * action runs 200 ms later. Close slides the box out and removes it, optionally restoring the
 * bottom menu. Closing and saving are reported back through the LongPressInterface given at
 * construction, while navigating and sharing hand the coordinates to other apps through chooser
 * intents.
 */
package com.renvaren.dmd2launcher.Map.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.R;

import org.oscim.layers.marker.MarkerItem;

public class LongPressPoint {
    /**
     * Root of the inflated box; set by OpenWaypointBox and reset to null once Close has removed it
     * from its parent.
     */
    public View InflatedView = null;

    private final LongPressInterface longPressInterface;
    public LongPressPoint(LongPressInterface longPressInterface) {
        this.longPressInterface = longPressInterface;
    }

    /**
     * View references looked up from InflatedView on each OpenWaypointBox call; they stay null
     * until the box has been opened once.
     */
    ConstraintLayout WaypointBox = null;
    TextView Waypoint_Desc = null;
    TextView waypoint_close_button_text = null;
    ConstraintLayout WaypointBoxButtonClose = null;
    ConstraintLayout WaypointBoxButtonNavigate = null;
    ConstraintLayout WaypointBoxButtonShare = null;
    ConstraintLayout location_save_button = null;



    /**
     * Does nothing unless the box has been opened at least once; otherwise starts a 300 ms
     * slide-out and defers removal so the animation can finish first.
     */
    public void Close(boolean showBottomMenu)
    {
        if (WaypointBox!=null)
        {
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(300)
                    .repeat(0)
                    .playOn(WaypointBox);
            // The 350 ms delay is longer than the 300 ms slide, so the view is detached only after
            // it has left the screen.
            new Handler(Looper.getMainLooper()).postDelayed(()->{
                if (showBottomMenu)
                {
                    // Only the close button passes true; saving passes false, so after a save the
                    // bottom menu stays disabled.
                    ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                }

                // Clearing InflatedView afterwards means a second pending callback skips the
                // removal instead of detaching the view again.
                if (InflatedView!=null)
                {
                    ((ViewGroup)InflatedView.getParent()).removeView(InflatedView);
                    InflatedView = null;
                }
            },350);

        }
    }

    /**
     * Inflated without attaching (false) and then added explicitly, so the layout params come from
     * mapBox while the view is added last on top of it.
     */
    public void OpenWaypointBox(Activity activity, ViewGroup mapBox, MarkerItem waypoint)
    {
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        LayoutInflater LInflater = activity.getLayoutInflater();
        InflatedView = LInflater.inflate(R.layout.map_long_press_point, mapBox, false);
        mapBox.addView(InflatedView);
        WaypointBox = InflatedView.findViewById(R.id.WaypointBox);
        // Kept hidden while the text and listeners are set up, then made visible together with the
        // slide-in at the end.
        WaypointBox.setVisibility(View.GONE);
        WaypointBox  = InflatedView.findViewById(R.id.WaypointBox);
        Waypoint_Desc = InflatedView.findViewById(R.id.Waypoint_info_desc);
        WaypointBoxButtonClose = InflatedView.findViewById(R.id.waypoint_close_button);
        WaypointBoxButtonNavigate = InflatedView.findViewById(R.id.waypoint_navigate_button);
        WaypointBoxButtonShare  = InflatedView.findViewById(R.id.waypoint_share_button);
        waypoint_close_button_text  = InflatedView.findViewById(R.id.waypoint_close_button_text);
        location_save_button = InflatedView.findViewById(R.id.location_save_button);


        // Builds the label from the raw doubles, e.g. latitude 48.1 and longitude 11.5 give
        // "48.1,11.5".
        String lat = ""+waypoint.geoPoint.getLatitude();
        String lon = ""+waypoint.geoPoint.getLongitude();
        Waypoint_Desc.setText(lat+","+lon);

        // Each button uses the same press effect: zoom out for 100 ms, zoom back in after a 100 ms
        // delay, and run the action at 200 ms, when both animations are done.
        WaypointBoxButtonClose.setOnClickListener(view->{
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(WaypointBoxButtonClose);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(WaypointBoxButtonClose);

            new Handler(Looper.getMainLooper()).postDelayed(()->{
                // The long-press is cancelled before the box is closed; Close(true) then gives the
                // bottom menu back.
                longPressInterface.CancelLongPress();
                Close(true);
            },200);
        });

        WaypointBoxButtonNavigate.setOnClickListener(view->{
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(WaypointBoxButtonNavigate);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(WaypointBoxButtonNavigate);

            new Handler(Looper.getMainLooper()).postDelayed(()->{
                NavigateWaypointBox(activity,waypoint);
            },200);
        });

        WaypointBoxButtonShare.setOnClickListener(view->{
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(WaypointBoxButtonShare);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(WaypointBoxButtonShare);

            new Handler(Looper.getMainLooper()).postDelayed(()->{
                ShareWaypointBox(activity,waypoint);
            },200);
        });


        location_save_button.setOnClickListener(view->{
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(location_save_button);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(location_save_button);

            new Handler(Looper.getMainLooper()).postDelayed(()->{
                SaveLocation(waypoint);
            },200);
        });



        YoYo.with(Techniques.SlideInLeft)
                .duration(300)
                .repeat(0)
                .playOn(WaypointBox);
        WaypointBox.setVisibility(View.VISIBLE);
    }


    private void NavigateWaypointBox(Activity activity, MarkerItem waypoint)
    {
        String lat =  String.valueOf(waypoint.geoPoint.getLatitude());
        String lon = String.valueOf(waypoint.geoPoint.getLongitude());
        try {
            // Asks for turn-by-turn navigation to the point through the google.navigation URI
            // scheme, letting the user pick the handling app.
            Uri gmmIntentUri = Uri.parse("google.navigation:q="+lat+","+lon);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            activity.startActivity(Intent.createChooser(mapIntent,activity.getResources().getString(R.string.select_navigation_app)));
        }
        catch (Exception e)
        {
            // Any failure to start the chooser is only logged, so the box stays open and nothing
            // is shown to the user.
            Log.v("DMD2",e.toString());
        }
    }

    private void ShareWaypointBox(Activity activity,MarkerItem waypoint)
    {
        String lat =  String.valueOf(waypoint.geoPoint.getLatitude());
        String lon = String.valueOf(waypoint.geoPoint.getLongitude());
        // The shared text is a web map link whose q parameter is "lat,lon", e.g. "?q=48.1,11.5",
        // so any receiving app can open it as a plain URL.
        String coordinates = "https://maps.google.com/?q="+lat+","+lon;

        // Share Text
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, coordinates);
        i.setType("text/plain");
        activity.startActivity(Intent.createChooser(i,activity.getResources().getString(R.string.select_share_app)));
    }

    private void SaveLocation(MarkerItem waypoint)
    {
        // The listener stores the point first, then the box closes without restoring the bottom
        // menu.
        longPressInterface.SaveLocation(waypoint);
        Close(false);
    }
}
