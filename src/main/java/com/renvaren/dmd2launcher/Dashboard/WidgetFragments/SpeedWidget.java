/*
 * Shows the current speed with trip and odometer distances, in kilometres or miles according to
 * the "mph" setting, and collapses its lower areas by tile size. onResume registers a
 * FusedLocationService callback that writes the speed. It also starts a loop that refreshes both
 * distances every second from that service's static fields. onPause removes the callback and stops
 * the loop. SetSize and onResume share CurrentSize and hideodo to keep the middle area's
 * visibility consistent.
 */
package com.renvaren.dmd2launcher.Dashboard.WidgetFragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.LocationInterface;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.Locale;

public class SpeedWidget extends Fragment {
    ConstraintLayout center,bottom;
    TextView speed_val, trip_val, odo_val, unit_val, trip_unit_val, odo_unit_val;

    View LayoutView = null;
    BroadcastReceiver WidgetReceiver = null;
    int WidgetColumIndex = 0;
    /**
     * CurrentSize holds the last size applied by SetSize, so onResume knows whether the middle
     * area may be shown.
     */
    int InitialSize = 3, CurrentSize = 1;
    /**
     * Both flags stay false until onResume reads the preferences.
     */
    boolean usemiles = false,hideodo = false;
    private final Handler OneSecHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks in onPause matches the queued run.
     */
    private final Runnable OneSecTimer = this::OneSecActions;
    boolean StopTimers=false;
    LocationInterface locationInterface = null;

    public SpeedWidget() {}
    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // Inflates only once, and only with a container; otherwise the existing view, possibly
        // null, is returned.
        if (container!=null && LayoutView == null){
            LayoutView = inflater.inflate(R.layout.dashboard_widget_speed, container, false);
            center = LayoutView.findViewById(R.id.center);
            bottom = LayoutView.findViewById(R.id.bottom);
            // The speed figure lives in the view with id clock_val.
            speed_val = LayoutView.findViewById(R.id.clock_val);
            unit_val = LayoutView.findViewById(R.id.unit_val);
            trip_unit_val = LayoutView.findViewById(R.id.trip_unit_val);
            odo_unit_val = LayoutView.findViewById(R.id.odo_unit_val);
            trip_val = LayoutView.findViewById(R.id.trip_val);
            odo_val = LayoutView.findViewById(R.id.odo_val);


            if(InitialSize == 3)SetSize(3);
            else if(InitialSize == 2)SetSize(2);
            else SetSize(1);
        }
        return LayoutView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(WidgetReceiver==null)WidgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent!=null){
                    String action = intent.getAction();
                    if(action!=null && action.equals("WIDGETRECEIVER")){
                        ArrayList<Integer> Data = intent.getIntegerArrayListExtra("COLUMN_INDEX_ID");
                        // Index 0 is the target column and index 1 the new size.
                        if( Data!= null && Data.get(0) == WidgetColumIndex){
                            SetSize(Data.get(1));
                        }
                        String state = intent.getStringExtra("STATE");
                        if(state!=null){
                            if(state.equals("RESUME"))onResume();
                            else if(state.equals("PAUSE"))onPause();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("WIDGETRECEIVER");
        try {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(WidgetReceiver, filter);
        }catch (Exception e){
            Log.v("DMD",e.toString());
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(LayoutView!=null && LayoutView.getContext()!=null) {
            // The callback is created once and reused, so the instance removed in onPause is the
            // one that was added.
            if(locationInterface==null) {
                locationInterface = location -> {
                    if(location!=null){
                        // Takes FusedLocationService.Speed rather than the passed location,
                        // multiplies it by 3600/1000 and truncates, e.g. 3.9 becomes 14.
                        int kmph = (int) (FusedLocationService.Speed * 3600.0 / 1000.0);
                        if (kmph < 1)
                            kmph = 0; // Less than 1 km/h is treated as 0 km/h
                        if (usemiles) {
                            // Derived from the already truncated km/h value, e.g. 14 / 1.609344 =
                            // 8.7, shown as 8.
                            kmph = (int) (kmph / 1.609344);
                            if (speed_val != null) speed_val.setText(kmph+"");
                        } else {
                            if (speed_val != null) speed_val.setText(kmph+"");
                        }
                    }
                };
            }
            FusedLocationService.AddLocationInterface(locationInterface);

            // Cleared before OneSecActions runs so the loop re-posts itself.
            StopTimers = false;
            usemiles =  PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("mph", false);
            hideodo =  PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("hide_odo", false);

            // With hide_odo set, the middle area is always gone. Otherwise it is restored only
            // below size 3, since size 3 keeps it collapsed.
            if (hideodo) center.setVisibility(View.GONE);
            else {
                if (CurrentSize < 3) center.setVisibility(View.VISIBLE);
            }

            if (usemiles){
                if(unit_val!=null){
                    unit_val.setText(requireActivity().getResources().getString(R.string.mph));
                    trip_unit_val.setText(requireActivity().getResources().getString(R.string.mi));
                    odo_unit_val.setText(requireActivity().getResources().getString(R.string.mi));
                }
            }
            else{
                if(unit_val!=null){
                    unit_val.setText(requireActivity().getResources().getString(R.string.kmh));
                    trip_unit_val.setText(requireActivity().getResources().getString(R.string.km));
                    odo_unit_val.setText(requireActivity().getResources().getString(R.string.km));
                }
            }
            OneSecActions();
        }
    }
    /**
     * Formats with one decimal in Locale.US, so the separator is always a dot. In miles mode, 12.0
     * becomes 12.0 × 0.621371192 = 7.46, shown as "7.5".
     */
    private void OneSecActions() {
        if (usemiles) {
            String miles = String.format(Locale.US, "%.1f", FusedLocationService.travel_distance * 0.621371192);
            trip_val.setText(miles);
            miles = String.format(Locale.US, "%.1f", FusedLocationService.odometer * 0.621371192);
            odo_val.setText(miles);
        }else {
            String km = String.format(Locale.US, "%.1f", FusedLocationService.travel_distance);
            trip_val.setText(km);
            km = String.format(Locale.US, "%.1f", FusedLocationService.odometer);
            odo_val.setText(km);
        }
        // Re-posts itself every 1000 ms until StopTimers is set.
        if(!StopTimers)OneSecHandler.postDelayed(OneSecTimer, 1000);
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        if(LayoutView!=null && LayoutView.getContext()!=null) {
            if (locationInterface != null)
                FusedLocationService.RemoveLocationInterface(locationInterface);
            // Both steps are needed: removeCallbacks drops a queued run, and the flag stops a run
            // already executing from posting another.
            StopTimers = true;
            OneSecHandler.removeCallbacks(OneSecTimer);
        }
        super.onPause();
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        if(bundle!=null){
            WidgetColumIndex = bundle.getInt("WIDGET_COLUMN_INDEX");
            InitialSize = bundle.getInt("WIDGET_STARTSIZE");
        }
    }
    /**
     * Size 3 hides the middle and bottom areas, size 2 hides the bottom only, and any other size
     * shows both. hide_odo keeps the middle area hidden in every case.
     */
    private void SetSize(int Size){
        CurrentSize = Size;
        if(Size == 3) {
            center.setVisibility(View.GONE);
            bottom.setVisibility(View.GONE);
        }else if(Size == 2) {
            if(hideodo)center.setVisibility(View.GONE);
            else center.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.GONE);
        }else{
            if(hideodo)center.setVisibility(View.GONE);
            else center.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onCreate; a failure is only logged.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(WidgetReceiver);
        }catch (Exception e){
            Log.v("DMD",e.toString());
        }
        super.onDestroy();
    }
}
