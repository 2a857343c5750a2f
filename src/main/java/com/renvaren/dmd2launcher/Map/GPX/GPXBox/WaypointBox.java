/*
 * Shows an animated info panel for one GPX waypoint marker over the map, with buttons to close or
 * go back, hide or unhide the waypoint, start navigation, or share a link. OpenWaypointBox
 * inflates the layout into the given parent, fills the title and description, and 300 ms later
 * animates the map camera to the point. Each button plays a short zoom-out/zoom-in pulse and runs
 * its action 200 ms later on the main thread. Close and Back slide the panel out and, 320 ms
 * later, hand the inflated view to the iGPXBOX callback; Back also asks the callback to reopen the
 * GPX file view. Controller maps directional input to a focus cycle over the four buttons.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.MarkerItem;

public class WaypointBox {
    View InflatedView=null;
    ConstraintLayout WaypointBox=null;
    TextView Waypoint_Title=null;
    TextView Waypoint_Desc =null;
    TextView waypoint_close_button_text=null;
    ConstraintLayout WaypointBoxButtonClose =null;
    ConstraintLayout WaypointBoxButtonNavigate =null;
    ConstraintLayout WaypointBoxButtonShare =null;

    ConstraintLayout waypoint_hide_button=null;
    TextView waypoint_hide_button_text=null;

    /**
     * When true, dismissing the panel returns to the GPX file view instead of only closing it; it
     * is set on each open.
     */
    boolean backtoList=false;
    /**
     * Kept so that Controller can call Back with the same file the panel was opened for.
     */
    GPXFile Gpxfile =null;
    private final iGPXBOX SendDataInterface;


    public WaypointBox(iGPXBOX callback){
        SendDataInterface = callback;
    }


    /**
     * RestoreBottomMenu undoes the DisableBottomMenu(true) done on open. The 320 ms delay lets the
     * 300 ms slide-out finish before the callback receives the view.
     */
    public void Close(boolean RestoreBottomMenu){
        if (RestoreBottomMenu){
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }
        YoYo.with(Techniques.SlideOutLeft).duration(300).repeat(0).playOn(WaypointBox);
        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.CloseMe(InflatedView),320);
    }

    /**
     * Passes false so the bottom menu stays disabled while the file view takes over. Both posts
     * use 320 ms and CloseMe is queued first, so the panel is handed back before the file view is
     * requested.
     */
    private void Back(GPXFile gpxFile){
        Close(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.ViewGPXFile(gpxFile,true),320);
    }

    /**
     * WaypointID must be a valid index into Gpxfile.WayPoints even when item is null, because the
     * hide-label check reads WayPoints.get(WaypointID) before item is tested. The bottom menu is
     * disabled first and re-enabled by Close(true).
     */
    public void OpenWaypointBox(Activity activity, ViewGroup Views, GPXFile Gpxfile,MarkerItem item,int WaypointID,boolean backtoList){
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        this.backtoList =backtoList;
        this.Gpxfile =Gpxfile;
        InflatedView = activity.getLayoutInflater().inflate(R.layout.map_box_waypoints,Views,false);
        Views.addView(InflatedView);
        WaypointBox = InflatedView.findViewById(R.id.WaypointBox);
        // The panel starts hidden and is only made visible when the marker has a title; with a
        // null title it stays GONE.
        WaypointBox.setVisibility(View.GONE);
        WaypointBox = InflatedView.findViewById(R.id.WaypointBox);
        Waypoint_Title = InflatedView.findViewById(R.id.Waypoint_info_title);
        Waypoint_Desc = InflatedView.findViewById(R.id.Waypoint_info_desc);
        WaypointBoxButtonClose = InflatedView.findViewById(R.id.waypoint_close_button);
        WaypointBoxButtonNavigate = InflatedView.findViewById(R.id.waypoint_navigate_button);
        WaypointBoxButtonShare = InflatedView.findViewById(R.id.waypoint_share_button);
        waypoint_close_button_text = InflatedView.findViewById(R.id.waypoint_close_button_text);

        waypoint_hide_button = InflatedView.findViewById(R.id.waypoint_hide_button);
        waypoint_hide_button_text = InflatedView.findViewById(R.id.waypoint_hide_button_text);

        if (backtoList){
            waypoint_close_button_text.setText(activity.getResources().getString(R.string.back));
        }else{
            waypoint_close_button_text.setText(activity.getResources().getString(R.string.close));
        }

        // The lambda reads this.backtoList at click time, so the label chosen above and the action
        // taken agree only while that field is unchanged.
        WaypointBoxButtonClose.setOnClickListener(view -> {

            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(WaypointBoxButtonClose);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(WaypointBoxButtonClose);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (this.backtoList){
                    Back(Gpxfile);
                }else{
                    Close(true);
                }

            },200);
        });

        // The button label reflects the current hidden state of this waypoint, and
        // ToggleWaypointVisibility keeps it in step afterwards.
        if (Gpxfile.HiddenWayPoints.contains(Gpxfile.WayPoints.get(WaypointID))){
            waypoint_hide_button_text.setText(activity.getResources().getString(R.string.unhide));
        }else{
            waypoint_hide_button_text.setText(activity.getResources().getString(R.string.hide));
        }


        waypoint_hide_button.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(waypoint_hide_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(waypoint_hide_button);

            new Handler(Looper.getMainLooper()).postDelayed(()-> ToggleWaypointVisibility(activity,Gpxfile,WaypointID),200);
        });

        WaypointBoxButtonNavigate.setOnClickListener(view -> {

            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(WaypointBoxButtonNavigate);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(WaypointBoxButtonNavigate);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Close(true);
                NavigateWaypointBox(activity,item);
            },200);
        });

        WaypointBoxButtonShare.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(WaypointBoxButtonShare);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(WaypointBoxButtonShare);

            new Handler(Looper.getMainLooper()).postDelayed(() -> ShareWaypointBox(activity,item),200);
        });

        if (item!=null){
            if (item.getTitle()!=null){
                YoYo.with(Techniques.SlideInLeft).duration(300).repeat(0).playOn(WaypointBox);
                WaypointBox.setVisibility(View.VISIBLE);
                String Title = item.getTitle();
                String Snippet;
                // A null snippet is shown as null. A snippet equal to the title or empty is
                // replaced by coordinates at four decimals, e.g. 48.137154, 11.576124 gives
                // "48.1372 / 11.5761". Locale.US keeps the decimal point a dot.
                if (item.getSnippet()==null){
                    Snippet = item.getSnippet();
                }else {
                    if(item.getTitle().equals(item.getSnippet()) || item.getSnippet().equals("")){
                        Snippet = String.format(Locale.US, "%.4f",item.getPoint().getLatitude())+" / "+String.format(Locale.US, "%.4f",item.getPoint().getLongitude());
                    }else{
                        Snippet = item.getSnippet();
                    }

                }
                // With InvertDirection, only the first (ID 0) and last waypoint take their text
                // from the GPX waypoint itself rather than from the marker, using the same null,
                // equal or empty rules. Middle IDs keep the marker text. With a single waypoint
                // both blocks run and give the same result.
                if (Gpxfile.InvertDirection){
                    if (WaypointID==0){
                        Title = Gpxfile.WayPoints.get(0).getName();
                        if (Gpxfile.WayPoints.get(0).getDesc()==null){
                            Snippet = Gpxfile.WayPoints.get(0).getDesc();
                        }else{
                            if(Gpxfile.WayPoints.get(0).getName().equals(Gpxfile.WayPoints.get(0).getDesc()) || Gpxfile.WayPoints.get(0).getDesc().equals("")){
                                Snippet = String.format(Locale.US, "%.4f",Gpxfile.WayPoints.get(0).getLatitude())+" / "+String.format(Locale.US, "%.4f",Gpxfile.WayPoints.get(0).getLongitude());
                            }else{
                                Snippet =Gpxfile.WayPoints.get(0).getDesc();
                            }
                        }
                    }
                    if (WaypointID==Gpxfile.WayPoints.size()-1){
                        Title = Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getName();
                        if (Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getDesc()==null){
                            Snippet = Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getDesc();
                        }else{
                            if(Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getName().equals(Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getDesc()) || Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getDesc().equals("")){
                                Snippet = String.format(Locale.US, "%.4f",Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getLatitude())+" / "+String.format(Locale.US, "%.4f",Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getLongitude());
                            }else{
                                Snippet =Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getDesc();
                            }
                        }
                    }
                }

                Waypoint_Title.setText(Title);
                Waypoint_Desc.setText(Snippet);
                // Runs after the 300 ms slide-in. The camera is reset to north-up, no tilt and
                // zoom 17, then animated over 1500 ms. It is skipped if the map instance or view
                // is not available yet.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (MapInstance.getInstance()!=null && MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null){
                        MapPosition pos =  MapInstance.getInstance().mapView.map().getMapPosition();
                        pos.setBearing(0);
                        pos.setTilt(0);
                        pos.setZoom(17);
                        // Uses the same endpoint rule as the text above, so the camera centres on
                        // the GPX waypoint whose text is shown.
                        if (Gpxfile.InvertDirection){
                            if (WaypointID==0){
                                pos.setPosition(new GeoPoint(Gpxfile.WayPoints.get(0).getLatitude(),Gpxfile.WayPoints.get(0).getLongitude()));
                            }else if (WaypointID==Gpxfile.WayPoints.size()-1){
                                pos.setPosition(new GeoPoint(Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getLatitude(),Gpxfile.WayPoints.get(Gpxfile.WayPoints.size()-1).getLongitude()));
                            }else{
                                pos.setPosition(item.getPoint());
                            }
                        }else{
                            pos.setPosition(item.getPoint());
                        }

                        MapInstance.getInstance().mapView.map().animator().animateTo(1500,pos);
                    }
                },300);

            }
            // When MainActivity.isCarpeOn is set, focus starts on the close button so Controller
            // input has a defined starting point.
            if (MainActivity.isCarpeOn){
                WaypointBoxButtonClose.requestFocus();
            }

        }else{
            // A null marker leaves the freshly inflated panel hidden and removes it at once.
            Close(true);
        }
    }

    /**
     * Decides from HiddenWayPoints, not from the label, whether to show or hide. It then sets the
     * label to the opposite action, so a second press reverses the first.
     */
    private void ToggleWaypointVisibility(Activity activity,GPXFile gpxFile,int WaypointID){
        if (gpxFile.HiddenWayPoints.contains(gpxFile.WayPoints.get(WaypointID))){
            gpxFile.ShowWaypoint(activity,WaypointID);
            waypoint_hide_button_text.setText(activity.getResources().getString(R.string.hide));
        }else{
            gpxFile.HideWaypoint(activity,WaypointID);
            waypoint_hide_button_text.setText(activity.getResources().getString(R.string.unhide));
        }
    }

    /**
     * Runs right after Close(true), so the chooser opens while the panel slides out. It builds a
     * google.navigation:q=lat,lon URI from the marker's own point, not the inverted endpoint. Any
     * exception from starting the chooser is logged under "DMD2" and not rethrown.
     */
    private void NavigateWaypointBox(Activity activity,MarkerItem item){

        String latitude = String.valueOf(item.geoPoint.getLatitude());
        String longitude = String.valueOf(item.geoPoint.getLongitude());

        try
        {
            Uri location = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
            activity.startActivity(Intent.createChooser(mapIntent,activity.getResources().getString(R.string.select_app)));

        }
        catch (Exception e)
        {
            Log.v("DMD2",e.toString());
        }
    }

    /**
     * String.valueOf keeps full double precision, e.g. 48.137154 stays as it is, unlike the
     * four-decimal snippet. The text/plain ACTION_SEND goes through a chooser, and the panel stays
     * open.
     */
    private void ShareWaypointBox(Activity activity,MarkerItem item){
        String url = "https://maps.google.com/?q="+ String.valueOf(item.geoPoint.getLatitude())+","+ String.valueOf(item.geoPoint.getLongitude());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent,activity.getResources().getString(R.string.select_share_app)));
    }

    /**
     * Does nothing until OpenWaypointBox has set WaypointBox, and unknown strings fall through the
     * switch.
     */
    public void Controller(String thisController){
        String Controller = thisController;
        if (WaypointBox!=null){
            switch (Controller){
                // UP moves Share to Navigate, Navigate to Hide and Hide to Close. Close, or no
                // focused button, wraps to Share.
                case "UP":

                    if (waypoint_hide_button.isFocused()){
                        WaypointBoxButtonClose.requestFocus();
                    }else if (WaypointBoxButtonNavigate.isFocused()){
                        waypoint_hide_button.requestFocus();
                    }else if (WaypointBoxButtonShare.isFocused()){
                        WaypointBoxButtonNavigate.requestFocus();
                    }else{
                        WaypointBoxButtonShare.requestFocus();
                    }

                    break;
                // DOWN runs the cycle the other way: Close to Hide to Navigate to Share. Share, or
                // no focus, goes to Close.
                case "DOWN":
                    if (WaypointBoxButtonClose.isFocused()){
                        waypoint_hide_button.requestFocus();
                    }else if (waypoint_hide_button.isFocused()){
                        WaypointBoxButtonNavigate.requestFocus();
                    }else if (WaypointBoxButtonNavigate.isFocused()){
                        WaypointBoxButtonShare.requestFocus();
                    }else{
                        WaypointBoxButtonClose.requestFocus();
                    }
                    break;
                // callOnClick runs the same listener as a touch, including its pulse and 200 ms
                // delay. With no button focused, ENTER does nothing.
                case "ENTER":
                    if (waypoint_hide_button.isFocused()){
                        waypoint_hide_button.callOnClick();
                    }else if(WaypointBoxButtonClose.isFocused()){
                        WaypointBoxButtonClose.callOnClick();
                    }else if (WaypointBoxButtonNavigate.isFocused()){
                        WaypointBoxButtonNavigate.callOnClick();
                    }else if (WaypointBoxButtonShare.isFocused()){
                        WaypointBoxButtonShare.callOnClick();
                    }
                    break;
                // BACK and ZOOMOUT dismiss the panel like the close button but skip its pulse and
                // 200 ms delay.
                case "BACK":
                case "ZOOMOUT":
                    if (backtoList){
                        Back(Gpxfile);
                    }else{
                        Close(true);
                    }
                    break;
            }
        }
    }
}
