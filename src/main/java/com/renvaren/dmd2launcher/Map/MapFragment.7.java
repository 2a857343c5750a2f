package com.renvaren.dmd2launcher.Map;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.shashank.sony.fancytoastlib.FancyToast;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.Dialogs.MapDownloader;
import com.renvaren.dmd2launcher.Map.Dialogs.MapLayers;
import com.renvaren.dmd2launcher.Map.Dialogs.MapType;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.GPX.GPXHelper;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.Managers.BaseLayersManager;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadLoop;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface, FileBrowserInterface, LongPressInterface, OBDSensorInterface  {

    View LayoutView=null;

    LeftMenuGenerator LeftMenu = null;
    BaseLayersManager BaseLayerManager = null;
    GPXHelper GpxHelper = null;
    private GPXFileManager GpxFileManager = null;



    /**
     * Static, so the unit choice is shared by every instance and read during each location update.
     */
    public static boolean usemiles = false;

    public boolean TiltAdjustMode = false;


    MapDownloader mapdownloader =null;
    MapLayers maplayers = null;
    MapType maptype = null;

    TextView modes_info_title,modes_info_text;
    ImageView modes_info_icon;

    ConstraintLayout ModesInfoBox,FollowLocationButton;

    TextView widget_small_1_val,widget_small_2_val,widget_small_3_val,widget_small_4_val;



    private void ReportKeyPress(String Key){

        // An open dialog takes every key, even ones it ignores, and the method returns before any
        // map handling. Only one dialog is served, checked in the order downloader, map type,
        // layers. For the downloader, ZOOMOUT means back and BACK means exit.
        if (mapdownloader!=null || maplayers!=null || maptype!=null) {
            if (mapdownloader!=null){
                if (Key.equals("ZOOMOUT")) {
                    mapdownloader.PressBack();
                }else if (Key.equals("BACK")) {
                    mapdownloader.PressExit();
                }
            } else if (maptype!=null){
                if (Key.equals("BACK")) {
                    maptype.PressBack();
                }
            } else {
                if (Key.equals("BACK")) {
                    maplayers.PressBack();
                }
            }
            return;
        }


        // A GPX box with a non-zero CurrentBox gets the keys next, ahead of panning, tilting and
        // the left menu.
        if (GpxHelper!=null && GpxHelper.CurrentBox!=0){
            GpxHelper.ControllerCommand(Key);
            return;
        }

        switch (Key){
            case "UP":
                // In lock mode the arrows pan the map. Centering is switched off and the follow
                // state is saved first, so that a later ENTER can restore it. WasPanned records
                // that the view has left the location.
                if (MapLockMode && MapLocked){
                    if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                    if (MapInstance.getInstance().FollowLocationState!=0){
                        DisableFollowLocationNoUpdate();
                    }
                    MapInstance.getInstance().PanMapUp();
                    WasPanned = true;
                }else if (MapInstance.getInstance().LookAround){
                    MapInstance.getInstance().PanMapUp();
                }else if (TiltAdjustMode){
                    MapInstance.getInstance().TiltMapUP();
                } else{
                    if (LeftMenu!=null){
                        if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                            LeftMenu.BMgoto(Key);
                        } else{
                            LeftMenu.BMgoto("SHOW");
                        }
                    }
                }
                break;
            case "DOWN":
                if (MapLockMode && MapLocked){
                    if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                    if (MapInstance.getInstance().FollowLocationState!=0){
                        DisableFollowLocationNoUpdate();
                    }
                    MapInstance.getInstance().PanMapDown();
                    WasPanned = true;
                }else if (MapInstance.getInstance().LookAround){
                    MapInstance.getInstance().PanMapDown();
                }else if (TiltAdjustMode){
                    MapInstance.getInstance().TiltMapDown();
                } else{
                    if (LeftMenu!=null){
                        if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                            LeftMenu.BMgoto(Key);
                        } else{
                            LeftMenu.BMgoto("SHOW");
                        }
                    }
                }

                break;
            case "LEFT":
                if (MapLockMode && MapLocked) {
                    if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                    if (MapInstance.getInstance().FollowLocationState!=0){
                        DisableFollowLocationNoUpdate();
                    }
                    MapInstance.getInstance().PanMapLeft();
                    WasPanned = true;
                }else if (MapInstance.getInstance().LookAround){
                    MapInstance.getInstance().PanMapLeft();
                }
                break;
            case "ENTER":
                if (MapLockMode && MapLocked) {
                    // After a locked pan, ENTER restores the follow state saved before the pan
                    // instead of moving on to the next one. Without a pan it cycles the state as a
                    // click does.
                    if (MapInstance.getInstance().FollowLocationState==0 && WasPanned){
                        WasPanned =false;
                        SetLocationState(MapInstance.getInstance().prevFollowLocationState);
                    }else {
                        FollowLocationClick();
                    }
                }else if (MapInstance.getInstance().LookAround){
                    LookAroundMode();
                }else if (TiltAdjustMode){
                    TiltAdjustMode();
                } else{
                    if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("CURRENT");
                    } else{
                        Log.v("ENTER-CLICK","ENTER CLICK");
                        FollowLocationClick();
                    }
                }

                break;
            case "RIGHT":
                if (MapLockMode && MapLocked) {
                    if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                    if (MapInstance.getInstance().FollowLocationState!=0){
                        DisableFollowLocationNoUpdate();
                    }
                    MapInstance.getInstance().PanMapRight();
                    WasPanned = true;
                }else if (MapInstance.getInstance().LookAround){
                    MapInstance.getInstance().PanMapRight();
                }
                break;
            case "ZOOMIN":
                MapInstance.getInstance().ZoomIN();

                break;
            case "ZOOMOUT":
                // While the left menu is visible, ZOOMOUT closes the menu instead of zooming.
                if (LeftMenu!=null){
                    if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("EXIT");
                    } else {
                        MapInstance.getInstance().ZoomOUT();
                    }
                }else {
                    MapInstance.getInstance().ZoomOUT();
                }

                break;
            case "BACK":
                if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                    LeftMenu.BMgoto("EXIT");
                } else{
                    // BACK leaves tilt adjust first. Look-around is left only on a BACK with no
                    // tilt mode active.
                    if (TiltAdjustMode){
                        TiltAdjustMode();
                        break;
                    }
                    if (MapInstance.getInstance().LookAround){
                        LookAroundMode();
                    }
                }
                break;
            case "EXIT":
                if (LeftMenu!=null){
                    if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("EXIT");
                    }
                }
                break;
            case "SHOW":
                if (LeftMenu!=null){
                    if (LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE){
                        LeftMenu.BMgoto("UP");
                    }
                }
                break;
            case "CENTERLONG":
                // A long center press toggles lock mode only when MapLockMode is set. Unlocking
                // also clears WasPanned, so the next locked ENTER cycles rather than restores.
                if (MapLockMode){
                    if (!MapLocked){
                        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                        MapLocked=true;
                        FancyToast.makeText(requireActivity(),getString(R.string.controller_lock_mode_enabled),Toast.LENGTH_SHORT,2,false).show();
                    }else {
                        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                        MapLocked=false;
                        WasPanned = false;
                        FancyToast.makeText(requireActivity(),getString(R.string.controller_lock_mode_disabled),Toast.LENGTH_SHORT,1,false).show();
                    }
                }else if (TiltAdjustMode){
                    TiltAdjustMode();
                }else {
                    if (LeftMenu.LeftMenu.getVisibility() != View.VISIBLE) {
                        LookAroundMode();
                    }
                }
                break;
        }

    }

    private void MapTouchAction(){
        // Touching the map turns following off and stores 0 in preferences. Unlike
        // DisableFollowLocationNoUpdate, this keeps no previous state to return to.
        if (MapInstance.getInstance().FollowLocationState==1 || MapInstance.getInstance().FollowLocationState==2){
            MapInstance.getInstance().FollowLocationState = 0;
            FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_inactive));
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("FOLLOWLOCATION", MapInstance.getInstance().FollowLocationState);
            PreferencesInstance.getInstance().getEditor(requireContext()).apply();
        }
        if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
    }


    /**
     * Cycles the follow state 0 → 1 → 2 → 0. Look-around is left first, because leaving it
     * restores its own saved state and this click should act on that state. The saved zoom gets
     * true only when leaving compass mode.
     */
    private void FollowLocationClick(){
        if (MapInstance.getInstance().LookAround){
            LookAroundMode();
        }
        if (MapInstance.getInstance().FollowLocationState ==0){
            MapInstance.getInstance().SaveCurrentZoom(false);
            SetLocationState(1);
        }else if ( MapInstance.getInstance().FollowLocationState ==1){
            MapInstance.getInstance().SaveCurrentZoom(false);
            SetLocationState(2);
        }else if ( MapInstance.getInstance().FollowLocationState ==2){
            MapInstance.getInstance().SaveCurrentZoom(true);
            SetLocationState(0);
        }
    }

    /**
     * Any Mode other than 0, 1 or 2 leaves the state unchanged, but it is still written to
     * preferences and the map is still moved.
     */
    @Override
    public void SetLocationState(int Mode){
        //0 Off
        //1 Follow Location
        //2 Follow Location Compass

        switch (Mode){
            case 0:
                MapInstance.getInstance().FollowLocationState = 0;
                FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_inactive));
                if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);

                break;
            case 1:
                MapInstance.getInstance().FollowLocationState = 1;
                FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_active));
                if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                break;
            case 2:
                MapInstance.getInstance().FollowLocationState = 2;
                FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_active_compass));
                if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(true);
                break;
        }
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("FOLLOWLOCATION", MapInstance.getInstance().FollowLocationState);
        PreferencesInstance.getInstance().getEditor(requireContext()).apply();

        // When following, the map is moved to the freshest fix: MainActivity's location, or else
        // the fused service's last known one. With no fix at all, the map is reset with rotation
        // for mode 2 and without rotation otherwise.
        if ((MapInstance.getInstance().FollowLocationState ==1 || MapInstance.getInstance().FollowLocationState ==2) && MainActivity.CurrentLocation!=null){
            MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
        } else if ((MapInstance.getInstance().FollowLocationState ==1 || MapInstance.getInstance().FollowLocationState ==2) && FusedLocationService.LastKnownLocation!=null){
            MapInstance.getInstance().AnimateMap(FusedLocationService.LastKnownLocation);
        }
        else if (MapInstance.getInstance().FollowLocationState ==2){
            MapInstance.getInstance().ResetMapPositionRotate();
        } else{
            MapInstance.getInstance().ResetMapPosition();
        }

    }

    /**
     * Saves the current state in prevFollowLocationState, which ENTER and leaving look-around
     * restore. Nothing is written to preferences and the map is not moved.
     */
    private void DisableFollowLocationNoUpdate(){
        MapInstance.getInstance().prevFollowLocationState = MapInstance.getInstance().FollowLocationState;
        MapInstance.getInstance().FollowLocationState = 0;
        FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_inactive));
        if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
    }


    private void LookAroundMode(){
        if (!MapInstance.getInstance().LookAround){
            if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
            ControllerHelperInstance.getInstance().DisableBottomMenu(true);
            MapInstance.getInstance().LookAround = true;
            YoYo.with(Techniques.SlideInLeft)
                    .duration(500)
                    .repeat(0)
                    .playOn((ConstraintLayout)ModesInfoBox);
            ModesInfoBox.setVisibility(View.VISIBLE);
            modes_info_icon.setImageDrawable(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_move_icon));
            modes_info_text.setText(requireContext().getResources().getString(R.string.look_around_message));
            modes_info_title.setText(requireContext().getResources().getString(R.string.look_around_title));
            // This must run while LookAround is entering, so that the state in force before
            // look-around is the one saved and later restored at leaving.
            DisableFollowLocationNoUpdate();
            MapInstance.getInstance().LookAroundEnterTime = System.currentTimeMillis();
            MapInstance.getInstance().SetMapPositionLookAround();
        }else {
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
            MapInstance.getInstance().LookAround = false;
            MapInstance.getInstance().SaveLookAroundZoom(requireContext());
            // Restoring through SetLocationState also writes the state back to preferences and
            // moves the map.
            SetLocationState(MapInstance.getInstance().prevFollowLocationState);


            YoYo.with(Techniques.SlideOutLeft)
                    .duration(500)
                    .repeat(0)
                    .playOn((ConstraintLayout)ModesInfoBox);
            Handler handler = new Handler(Looper.getMainLooper());
            // The 550 ms delay outlasts the 500 ms slide-out. Hiding the box earlier would cut the
            // animation short. The isLaidOut check skips views that are no longer laid out.
            handler.postDelayed(() -> {
                // Hide the box once the slide-out animation is done
                if(ModesInfoBox.isLaidOut()) {
                    ModesInfoBox.setVisibility(View.GONE);
                }
            }, 550);


        }
    }

    private void TiltAdjustMode(){
        if (!TiltAdjustMode){
            TiltAdjustMode = true;
            // Tilt adjust always forces compass follow mode (2). Leaving tilt adjust does not
            // restore the earlier state.
            if (MapInstance.getInstance().FollowLocationState!=2) SetLocationState(2);
            YoYo.with(Techniques.SlideInLeft)
                    .duration(500)
                    .repeat(0)
                    .playOn((ConstraintLayout)ModesInfoBox);
            ModesInfoBox.setVisibility(View.VISIBLE);
            modes_info_icon.setImageDrawable(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_tilt_adjust_blue));
            modes_info_text.setText(requireContext().getResources().getString(R.string.tilt_adjust_mode_message));
            modes_info_title.setText(requireContext().getString(R.string.tilt_adjust_mode));
        }else {
            TiltAdjustMode = false;

            YoYo.with(Techniques.SlideOutLeft)
                    .duration(500)
                    .repeat(0)
                    .playOn(ModesInfoBox);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // Hide the box once the slide-out animation is done
                if (ModesInfoBox.isLaidOut()) {
                    ModesInfoBox.setVisibility(View.GONE);
                }
            }, 550);


        }
    }




    private boolean speedFromGPS = true;

    /**
     * Widget IDs pick what each small slot shows: 1 speed, 2 altitude, 3 bearing, 4 trip distance,
     * 9 remaining mileage.
     */
    int Widget1ID = 1;
    int Widget2ID = 0;
    int Widget3ID = 0;
    int Widget4ID = 0;

    int CurrSpeed=0;

    boolean MapLockMode = false;
    boolean MapLocked = false;
    boolean WasPanned = false;

    /**
     * For each kind of value, only the first slot holding that ID is updated, because of the
     * else-if chains. A duplicate ID in a later slot stays stale.
     */
    private void LocationUpdate(Location location){
        if (location==null) return;
        if (widget_small_1_val==null) return;

        // Converts FusedLocationService.Speed from m/s to km/h and truncates, e.g. 12.5 m/s → 45
        // km/h.
        double x = (FusedLocationService.Speed * 3600.0 / 1000.0);
        int speed = (int) x;
        int altitude = (int) location.getAltitude();
        int bearing = (int) location.getBearing();
        String distance = "" + (int) FusedLocationService.travel_distance;

        // Speeds under 1 show as 0. A reading of 500 or more is treated as invalid: CurrSpeed
        // keeps its last value and no speed text is written.
        if (speed< 1) {CurrSpeed=0;speed=0;}
        if (speed<500)CurrSpeed=speed;

        if (usemiles){
            // 100 km/h / 1.609344 → 62 mph. 100 m altitude × 3.28084 → 328 ft. A distance of 10 ×
            // 0.621371192 → 6.
            speed = (int) (((double)speed)/1.609344);
            altitude = (int) (((double)location.getAltitude())*3.28084);
            distance = "" + (int) (FusedLocationService.travel_distance*0.621371192);
        }

        if (speedFromGPS){
            if (Widget1ID ==1){
                if (speed<500)widget_small_1_val.setText(""+speed);
            }else if (Widget2ID ==1){
                if (speed<500)widget_small_2_val.setText(""+speed);
            }else if (Widget3ID ==1){
                if (speed<500)widget_small_3_val.setText(""+speed);
            }else if (Widget4ID ==1){
                if (speed<500)widget_small_4_val.setText(""+speed);
            }
        }

        if (location.hasAltitude()){
            if (Widget1ID ==2){
                widget_small_1_val.setText(""+altitude);
            }else if (Widget2ID ==2){
                widget_small_2_val.setText(""+altitude);
            }else if (Widget3ID ==2){
                widget_small_3_val.setText(""+altitude);
            }else if (Widget4ID ==2){
                widget_small_4_val.setText(""+altitude);
            }
        }

        if (location.hasBearing()){
            if (Widget1ID ==3){
                widget_small_1_val.setText(""+bearing);
            }else if (Widget2ID ==3){
                widget_small_2_val.setText(""+bearing);
            }else if (Widget3ID ==3){
                widget_small_3_val.setText(""+bearing);
            }else if (Widget4ID ==3){
                widget_small_4_val.setText(""+bearing);
            }
        }

        if (Widget1ID ==4){
            widget_small_1_val.setText(distance);
        }else if (Widget2ID ==4){
            widget_small_2_val.setText(distance);
        }else if (Widget3ID ==4){
            widget_small_3_val.setText(distance);
        }else if (Widget4ID ==4){
            widget_small_4_val.setText(distance);
        }

        //Remaining Mileage
        if (Widget1ID ==9 || Widget2ID ==9 || Widget3ID ==9 || Widget4ID ==9){
            // Remaining mileage is the configured mileage minus the distance done, truncated
            // toward zero after any miles conversion. For example, 300 − 120.7 = 179.3 → 179, or
            // 111 in miles.
            double milval = mileage - FusedLocationService.mileage_done;
            if (usemiles){
                milval = milval*0.621371192;
            }

            int mile = (int) milval;
            if (Widget1ID ==9){
                widget_small_1_val.setText(""+mile);
            }else if (Widget2ID ==9){
                widget_small_2_val.setText(""+mile);
            }else if (Widget3ID ==9){
                widget_small_3_val.setText(""+mile);
            }else {
                widget_small_4_val.setText(""+mile);
            }

        }

        // Only fixes from a provider other than "dummyprovider" enable the location layer. Once
        // enabled, it is never disabled here.
        if (!location.getProvider().equals("dummyprovider")) {
            if (BaseLayerManager.LocationLayer!=null){
                if (!BaseLayerManager.LocationLayer.isEnabled()) {
                    BaseLayerManager.LocationLayer.setEnabled(true);
                }
            }
        }

    }



    CalcThreadLoop calcthread = null;

    private void LoadGPX(String selectedGPXFile, boolean reloadData, boolean inEdit){
        // The calculation thread is stopped only when the show_gpx_track_progress preference is on
        // (default true). With the preference off, a running thread is left alone.
        if (PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_gpx_track_progress",true)){
            if (calcthread!=null){
                if (calcthread.isThreadRunning()) calcthread.StopThread();
            }
        }
        //hide track info
        if ( TrackInfo!=null && TrackInfo.getVisibility()==View.VISIBLE){
            // The 300 ms delay outlasts the 250 ms slide-out, and TrackInfo is checked again
            // because it may have been cleared meanwhile.
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(250)
                    .repeat(0)
                    .playOn((ConstraintLayout)TrackInfo);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                if (TrackInfo!=null)TrackInfo.setVisibility(View.INVISIBLE);
            }, 300);
        }

        // Nothing is loaded before the layout exists. The GPX box and the file manager are created
        // on first use.
        if (LayoutView!=null){
            if (GpxHelper==null) InitGPXBox();
            // A fresh load turns following off and persists that. A reload keeps the current
            // follow state.
            if (!reloadData)SetLocationState(0);
            if (GpxFileManager==null) GpxFileManager = new GPXFileManager(this);
            GpxFileManager.LoadGPX(requireContext(),waypointbody,selectedGPXFile, reloadData,inEdit,this);
        }

    }







    ConstraintLayout waypointbody;
    ConstraintLayout TrackInfo;

    private int mileage = 0;


}
