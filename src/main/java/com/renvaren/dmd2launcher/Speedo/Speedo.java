/*
 * Fragment that shows a speedometer and trip statistics, reading all figures from static fields of
 * FusedLocationService. The layout is inflated once and cached. onResume reads unit and visibility
 * preferences, registers a location callback that refreshes the current speed, starts the
 * controller key listener and starts a one-second loop that redraws distance, odometer, average
 * and maximum speed, and the three trip times. onPause undoes each of these. Left-menu choices,
 * reached by touch or by controller keys, go to LeftMenuSetVal, which toggles the trip, requests a
 * reset, opens the odometer dialog or opens the options screen.
 */
package com.renvaren.dmd2launcher.Speedo;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.LocationInterface;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Speedo.Activities.SpeedoOptions;
import com.renvaren.dmd2launcher.Speedo.Dialogs.SpeedViewOdoInput;

import java.util.ArrayList;
import java.util.Locale;

public class Speedo extends Fragment {
    LeftMenuGenerator LeftMenu = null;
    /**
     * Cached so that onCreateView inflates only once; later calls return the same view, and the
     * TextView fields found on the first call stay valid.
     */
    View LayoutView=null;

    TextView Speed;
    TextView Unit;
    TextView odo_unit_val;
    TextView odo_val;
    TextView avg_speed_unit;
    TextView avg_speed_val;

    TextView max_speed_unit;
    TextView max_speed_val;
    TextView trip_distance_unit;
    TextView trip_distance_val;

    TextView trip_totaltime_val;
    TextView trip_traveltime_val;
    TextView trip_stoptime_val;

    ConstraintLayout content;
    ConstraintLayout odobox;
    ConstraintLayout center;



    /**
     * Read from the "mph" preference on each resume; decides the unit labels and the conversions
     * in LocationUpdate and OneSecActions.
     */
    boolean usemiles =false;
    ControllerListener controllerListener=null;
    /**
     * Bound to the main looper so timer ticks run on the UI thread, where the TextViews may be
     * updated.
     */
    private final Handler OneSecHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in onPause matches the one that postDelayed
     * queued.
     */
    private final Runnable OneSecTimer = this::OneSecActions;

    /**
     * Static, so it is shared by all instances; when true, onResume rebuilds the left menu, which
     * re-reads its preferences, instead of just resuming it.
     */
    public static boolean ReloadLeftMenu=false;
    /**
     * Set in onPause so that a tick already running does not queue another one.
     */
    boolean StopTimers =false;

    /**
     * Non-null while the odometer dialog is shown; ReportKeyPress ignores every key during that
     * time.
     */
    SpeedViewOdoInput OdoInput=null;
    LocationInterface locationInterface=null;



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        if(LayoutView==null){
            LayoutView = inflater.inflate(R.layout.speedometer, container, false);
            //Headers
            Unit = LayoutView.findViewById(R.id.unit_val);

            Speed = LayoutView.findViewById(R.id.clock_val);
            odo_unit_val=LayoutView.findViewById(R.id.odo_unit_val);
            odo_val=LayoutView.findViewById(R.id.odo_val);
            avg_speed_val=LayoutView.findViewById(R.id.avg_speed_val);
            avg_speed_unit=LayoutView.findViewById(R.id.avg_speed_unit);
            max_speed_val=LayoutView.findViewById(R.id.max_speed_val);
            max_speed_unit=LayoutView.findViewById(R.id.max_speed_unit);
            trip_distance_val=LayoutView.findViewById(R.id.trip_distance_val);
            trip_distance_unit=LayoutView.findViewById(R.id.trip_distance_unit_val);
            trip_totaltime_val=LayoutView.findViewById(R.id.trip_totaldistance_val);
            trip_traveltime_val=LayoutView.findViewById(R.id.trip_traveltime_val);
            trip_stoptime_val=LayoutView.findViewById(R.id.trip_avgspeed_val);
            content=LayoutView.findViewById(R.id.content);
            odobox=LayoutView.findViewById(R.id.odobox);
            center=LayoutView.findViewById(R.id.center);
            // Must run after LayoutView is set, because the menu attaches to R.id.main inside it.
            GenerateLeftMenu();
        }
        return LayoutView;
    }

    /**
     * Icons and labels go into two parallel lists whose positions must line up. With default
     * preferences, "trip_always_running" is true and "hide_odo" is false, so the menu has four
     * items: reset, edit odometer, options and hide menu.
     */
    private void GenerateLeftMenu() {
        LeftMenu =  new LeftMenuGenerator(this::LeftMenuSetVal);
        ArrayList<Drawable> IconsLeftMenu= new ArrayList<>();
        ArrayList<String> TextLeftMenu= new ArrayList<>();

        if(!PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("trip_always_running",true)){
            IconsLeftMenu.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_trip_start));
            TextLeftMenu.add(requireActivity().getResources().getString(R.string.start_stop_trip));
        }

        IconsLeftMenu.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_reset));
        TextLeftMenu.add(requireActivity().getResources().getString(R.string.reset_trip));

        if(!PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("hide_odo",false)){
            IconsLeftMenu.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_speedo));
            TextLeftMenu.add(requireActivity().getResources().getString(R.string.edit_odometer));
        }

        IconsLeftMenu.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_map_options));
        TextLeftMenu.add(requireActivity().getResources().getString(R.string.speedo_trip_options));

        IconsLeftMenu.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_close_menu));
        TextLeftMenu.add(requireActivity().getResources().getString(R.string.hide_menu));
        LeftMenu.StartLayout(requireActivity(),getLayoutInflater(), LayoutView.findViewById(R.id.main),IconsLeftMenu,TextLeftMenu);
    }

    /**
     * Dispatches by comparing the chosen label with string resources, so labels must match them
     * exactly. Labels with no branch, such as hide menu, do nothing here.
     */
    public void LeftMenuSetVal(String val){

        if(val.equals(requireActivity().getResources().getString(R.string.speedo_trip_options))){
            startActivity(new Intent(getActivity(), SpeedoOptions.class));
        }else if (val.equals(requireActivity().getResources().getString(R.string.start_stop_trip))){
            // Toggles the shared running flag and stores the new state under "ManualTripStarted".
            if(FusedLocationService.TripRunning){
                FusedLocationService.TripRunning=false;
                PreferencesInstance.getInstance().getEditor(requireContext()).putBoolean("ManualTripStarted",false);
            }else{
                FusedLocationService.TripRunning=true;
                PreferencesInstance.getInstance().getEditor(requireContext()).putBoolean("ManualTripStarted",true);
            }
            PreferencesInstance.getInstance().getEditor(requireContext()).apply();
        }else if (val.equals(requireActivity().getResources().getString(R.string.reset_trip))){
            // Only raises a flag on FusedLocationService; nothing shown here is cleared directly.
            FusedLocationService.resetTrip=true;
        }else if (val.equals(requireActivity().getResources().getString(R.string.edit_odometer))){
            // A new dialog is created on each request, and its result comes back through Action.
            OdoInput=new SpeedViewOdoInput();
            OdoInput.setListener(this::Action);
            OdoInput.Show(requireActivity(),LayoutView.findViewById(R.id.main),getLayoutInflater());
        }
    }
    /**
     * Callback from the odometer dialog. It restores full screen for any action, but only "DONE"
     * removes the dialog and clears OdoInput, which sends keys back to the menu.
     */
    void Action(String action){
        Screen.SetFullScreen(requireActivity());

        if(action.equals("DONE")){
            if(OdoInput!=null){
                OdoInput.Remove(requireActivity(),LayoutView.findViewById(R.id.main));
                OdoInput=null;
            }
        }
    }

    //--------------------------DMD2 Keys------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created once per instance, even if onCreate runs again; it is started in onResume and
        // stopped in onPause.
        if(controllerListener ==null){
            controllerListener =new ControllerListener();
            controllerListener.setListener(this::ReportKeyPress);
        }
        super.onCreate(savedInstanceState);

    }

    //-------------------------Timers----------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // When a reload is flagged, the old menu layout is removed before a new one is generated,
        // so two menus are never stacked on R.id.main.
        if(ReloadLeftMenu){
            if(LeftMenu!=null){
                LeftMenu.RemoveLayout(LayoutView.findViewById(R.id.main));
                GenerateLeftMenu();
            }
            Log.v("DMD2","Needs Left Menu Reload");
        }else{
            LeftMenu.ResumeMenu();
        }


        StopTimers =false;
        // Preferences are read on every resume, so changes made in SpeedoOptions apply on
        // returning to this screen.
        usemiles= PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("mph",false);

        if(PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("hide_odo",false)){
            odobox.setVisibility(View.GONE);
        }else{
            odobox.setVisibility(View.VISIBLE);
        }
        if(usemiles){
            Unit.setText(requireActivity().getResources().getString(R.string.mph));
            odo_unit_val.setText(requireActivity().getResources().getString(R.string.mi));
            avg_speed_unit.setText(requireActivity().getResources().getString(R.string.mph));
            max_speed_unit.setText(requireActivity().getResources().getString(R.string.mph));
            trip_distance_unit.setText(requireActivity().getResources().getString(R.string.mi));
        }else{
            Unit.setText(requireActivity().getResources().getString(R.string.kmh));
            odo_unit_val.setText(requireActivity().getResources().getString(R.string.km));
            avg_speed_unit.setText(requireActivity().getResources().getString(R.string.kmh));
            max_speed_unit.setText(requireActivity().getResources().getString(R.string.kmh));
            trip_distance_unit.setText(requireActivity().getResources().getString(R.string.km));
        }


        // Kept in a field because each evaluation of a method reference can yield a new object;
        // RemoveLocationInterface in onPause needs this same instance.
        locationInterface=this::LocationUpdate;
        FusedLocationService.AddLocationInterface(locationInterface);
        controllerListener.StartListener(requireActivity());

        if(center!=null){
            if(PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("trip_hide_speed",false))
                center.setVisibility(View.GONE);
            else
                center.setVisibility(View.VISIBLE);
        }
        // The first call redraws the fields at once and schedules the ticks that follow.
        OneSecActions();

    }



    /**
     * Routes controller keys while no dialog is open. UP and DOWN move the selection when the menu
     * is visible and otherwise show it. SHOW sends "UP" when the menu is hidden. ENTER picks the
     * current item. ZOOMOUT and BACK close the menu only when it is visible.
     */
    private void ReportKeyPress(String key) {
        if(key==null)
            return;
        if(key.equals("UP")) {
            if (OdoInput != null) {

            } else {
                if (LeftMenu != null) {
                    if (LeftMenu.LeftMenu.getVisibility() == View.VISIBLE) {
                        LeftMenu.BMgoto("UP");
                    } else {
                        if (LeftMenu.LeftMenu.getVisibility() != View.VISIBLE) {
                            LeftMenu.BMgoto("SHOW");
                        }
                    }
                }
            }
        }  else if(key.equals("DOWN")){
            if(OdoInput !=null){

            }else{
                if(LeftMenu!=null){
                    if(LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("DOWN");
                    }else{
                        if(LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE)
                            LeftMenu.BMgoto("SHOW");}
                        }
                    }
        }else if(key.equals("SHOW")){
            if(OdoInput !=null){

            }else{
                if(LeftMenu!=null){
                    if(LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE){
                        LeftMenu.BMgoto("UP");
                    }
                }
            }
        }else if(key.equals("ENTER")){
            if(OdoInput !=null){

            }else{
                if(LeftMenu!=null){
                    if(LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("CURRENT");
                    }
                }
            }
        } else if(key.equals("ZOOMOUT")){
            if(OdoInput !=null){

            }else{
                if(LeftMenu!=null){
                    if(LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("EXIT");
                    }
                }
            }
        }else if(key.equals("BACK")){
            if(OdoInput !=null){

            }else{
                if(LeftMenu!=null){
                    if(LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("EXIT");
                    }
                }
            }
        }

    }

    /**
     * The location argument is used only as a presence check; the speed comes from
     * FusedLocationService.Speed. Example: 13.9 × 3.6 = 50.04, which shows as 50 km/h, or 50 /
     * 1.609344 = 31.07, which shows as 31 mph.
     */
    private void LocationUpdate(Location location) {
        if(location!=null){
            double Speed2 = FusedLocationService.Speed*3600d/1000d;
            int Speed3;
            // Values under 1 km/h show as 0. The mph figure is derived from the already truncated
            // km/h integer.
            if(Speed2<1)
                Speed3=0;
            else
                Speed3=(int)Speed2;


            if(usemiles){
                int speedimp=(int)(Speed3/1.609344);
                if(Speed!=null)
                    Speed.setText("" + speedimp);
            }else{
                    if(Speed!=null)
                        Speed.setText(""+Speed3);
            }}
    }

    /**
     * Runs once per second and redraws every trip field. Locale.US fixes the decimal point as ".";
     * for example, 12.34 km shows as "12.3", and in miles 12.34 × 0.621371192 = 7.67 shows as
     * "7.7".
     */
    private void OneSecActions() {
        //------1---------------- 3 to left-----------
        String TripDis;
        if(usemiles){
            TripDis = String.format(Locale.US,"%.1f",FusedLocationService.travel_distance*0.621371192);
        }else
            TripDis = String.format(Locale.US,"%.1f",FusedLocationService.travel_distance);
        trip_distance_val.setText(TripDis);
        //3
        String Odo;
        if(usemiles){
            Odo = String.format(Locale.US,"%.1f",FusedLocationService.odometer*0.621371192);
        }else
            Odo = String.format(Locale.US,"%.1f",FusedLocationService.odometer);
        odo_val.setText(Odo);
        //4
        int AvgInt;
        if(usemiles){
            AvgInt = (int)(FusedLocationService.averagespeed/1.609344);
        }else
            AvgInt = (int) FusedLocationService.averagespeed;

        // Averages below 0 or above 400 in the shown unit display as 0.
        if(AvgInt<0||AvgInt>400)
            AvgInt=0;

        String AvgVal = AvgInt +"";

        avg_speed_val.setText(AvgVal);
        //5
        int maxint= (int) (FusedLocationService.travel_maxspeed*3600d/1000d);
        String maxval;
        if(usemiles){
            maxval=(int) (maxint/1.609344)+"";
        }else
            maxval=maxint+"";


        // the limit is checked against the km/h value
        if(maxint<400)
            max_speed_val.setText(maxval);
        //6
        long hours = FusedLocationService.travel_total_time/3600;
        // Splits seconds into clock parts; for example, 3725 becomes 1, 2 and 5, giving
        // "01:02:05". Hours are not wrapped at 24, so 100 or more hours shows three digits.
        long minutes = FusedLocationService.travel_total_time%3600/60;
        long seconds =FusedLocationService.travel_total_time%60;

        String totaltime = String.format(Locale.UK,"%02d:%02d:%02d", hours,minutes,seconds);
        trip_totaltime_val.setText(totaltime);
        //7
        hours = FusedLocationService.travel_moving_time/3600;
        minutes = FusedLocationService.travel_moving_time%3600/60;
        seconds =FusedLocationService.travel_moving_time%60;

        String movingtime = String.format(Locale.UK,"%02d:%02d:%02d", hours,minutes,seconds);
        trip_traveltime_val.setText(movingtime);
        //8
        hours = (FusedLocationService.travel_total_time-FusedLocationService.travel_moving_time)/3600;
        minutes = (FusedLocationService.travel_total_time-FusedLocationService.travel_moving_time)%3600/60;
        seconds =(FusedLocationService.travel_total_time-FusedLocationService.travel_moving_time)%60;
        String Stoptime = String.format(Locale.UK,"%02d:%02d:%02d", hours,minutes,seconds);
        trip_stoptime_val.setText(Stoptime);

        // Re-posting at the end forms the loop; once StopTimers is set, the chain ends after the
        // current tick.
        if(!StopTimers){
            OneSecHandler.postDelayed(OneSecTimer, 1000);
        }
    }

    @Override
    public void onPause() {
        // The dialog is removed here so it does not survive into the next resume, where OdoInput
        // would otherwise block the keys.
        if(OdoInput!=null){
            OdoInput.Remove(requireActivity(),LayoutView.findViewById(R.id.main));
            OdoInput=null;
        }
        LeftMenu.PauseMenu();
        if(locationInterface!=null){
            FusedLocationService.RemoveLocationInterface(locationInterface);
            locationInterface=null;
        }
        controllerListener.StopListener(requireActivity());
        // Setting the flag and also removing the queued callback ensures that no tick is left
        // pending after pause.
        StopTimers =true;
        OneSecHandler.removeCallbacks(OneSecTimer);
        super.onPause();

    }
}
