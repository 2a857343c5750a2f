package com.renvaren.dmd2launcher.Map;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Libs.OBD.commands.ObdCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.SpeedCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.ModuleVoltageCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.TroubleCodesCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.engine.RPMCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.fuel.FuelLevelCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.fuel.OxygenSensor1;
import com.renvaren.dmd2launcher.Libs.OBD.commands.temperature.EngineCoolantTemperatureCommand;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;
import java.util.ArrayList;
import java.util.List;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

/**
 * Map screen fragment. Besides the map, marker and file browser callbacks it implements, it hosts
 * four small widget slots whose content is chosen by stored IDs and which can take live values
 * from the OBD service.
 */
public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface, FileBrowserInterface, LongPressInterface, OBDSensorInterface {
    /**
     * Commands this fragment last queued with the OBD service. SetWidgets keeps these exact
     * instances so it can remove them on the next rebuild; each rebuild replaces the list with a
     * new one holding new instances.
     */
    private List<ObdCommand> commands;

    /**
     * Each slot has four views: the outer container, the icon, the box whose background shows
     * either the circle or the add-shortcut drawable, and the text value.
     */
    ConstraintLayout widget_small_1;
    ImageView widget_small_1_icon;
    ConstraintLayout widget_small_1_box;
    TextView widget_small_1_val;

    ConstraintLayout widget_small_2;
    ImageView widget_small_2_icon;
    ConstraintLayout widget_small_2_box;
    TextView widget_small_2_val;

    ConstraintLayout widget_small_3;
    ImageView widget_small_3_icon;
    ConstraintLayout widget_small_3_box;
    TextView widget_small_3_val;

    ConstraintLayout widget_small_4;
    ConstraintLayout widget_small_4_box;
    ImageView widget_small_4_icon;
    TextView widget_small_4_val;

    /**
     * When true, empty slots stay on screen with an add-shortcut background instead of being
     * hidden.
     */
    boolean EditWidgetsMode = false;

    /**
     * Read from "calculated_fuel_level" near the end of SetWidgets; when true, fuel level commands
     * are not queued.
     */
    private boolean calcFuel = false;
    /**
     * These initial values only hold until SetWidgets runs, which overwrites every one from
     * preferences. The preference defaults differ from them: 1800 RPM rather than 1950, and ratios
     * such as 0.0065 rather than 142.857.
     */
    private int numberOfGears = 6;
    private int minRPMToCalculate = 1950;
    private double firstRatio = 142.857;
    private double secondRatio = 99.337;
    private double thirdRatio = 73.891;
    private double fourthRatio = 59.760;
    private double fifthRatio = 52.447;
    private double sixthRatio = 48.231;

    /**
     * True means speed is not polled over OBD. Read from "ignore_obd_speed", which defaults to
     * true.
     */
    private boolean speedFromGPS = true;

    /**
     * Stored per-slot widget IDs. 0 is an empty slot; 1 to 11 pick the icon and, for some, the OBD
     * command, as laid out in the switches of SetWidgets. Slot 1 defaults to 1, the others to 0.
     */
    int Widget1ID = 1;
    int Widget2ID = 0;
    int Widget3ID = 0;
    int Widget4ID = 0;

    /**
     * Read from "obd_mileage" in SetWidgets, with 350 as the fallback when the stored value cannot
     * be parsed.
     */
    private int mileage =0;

    /**
     * Reloads every widget-related preference, redraws the four slots and re-registers the OBD
     * commands they need. It calls requireActivity() and requireContext(), which throw
     * IllegalStateException when the fragment is not attached, so it must only run while attached.
     * The slot view fields must already be bound, or setting their visibility throws
     * NullPointerException.
     */
    private void SetWidgets() {
        speedFromGPS = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("ignore_obd_speed",true);
        try {
            // getString throws ClassCastException when the key holds a non-string value. parseInt
            // rejects blanks, spaces, decimals and anything past Integer.MAX_VALUE, so
            // "99999999999" lands in the catch too. All of these fall back to 350.
            mileage = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("obd_mileage", "350"));
        }catch (Exception ex){
            mileage =350;
            // Writing the default back means the next read parses instead of failing the same way
            // again.
            PreferencesInstance.getInstance().getPreferences(requireActivity()).edit().putString("obd_mileage", "350").apply();
            Log.v("OBDSERVICE", "calculated_fuel_level: " + ex.getMessage());
        }

        // Unlike mileage and the ratios, these two parses have no catch. A stored value that is
        // not a plain integer, such as "6.5", " 6" or an empty string, throws
        // NumberFormatException out of this method before any slot is updated or any command is
        // changed.
        numberOfGears = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("number_of_gears", "6"));
        minRPMToCalculate = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("start_calculation_min_rpm", "1800"));

        try {
            // Each ratio falls back to its default on any failure and writes that default back.
            // firstRatio + "" stores Double.toString, so 0.0065 is saved as "0.0065". parseDouble
            // trims surrounding whitespace and accepts "NaN" and "Infinity", and a number too
            // large for a double becomes Infinity instead of throwing, so such values are kept as
            // read.
            firstRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_one_ratio", "0.0065"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "firstRatio: " + ex.getMessage());
            firstRatio= 0.0065;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_one_ratio", firstRatio + "").apply();
        }


        try {
            secondRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_two_ratio", "0.0094"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "secondRatio: " + ex.getMessage());
            secondRatio= 0.0094;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_two_ratio", secondRatio + "").apply();
        }

        try {
            thirdRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_three_ratio", "0.0126"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "thirdRatio: " + ex.getMessage());
            thirdRatio= 0.0126;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_three_ratio", thirdRatio + "").apply();
        }

        try {
            fourthRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_four_ratio", "0.0156"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "fourthRatio: " + ex.getMessage());
            fourthRatio= 0.0156;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_four_ratio", fourthRatio + "").apply();
        }

        try {
            fifthRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_five_ratio", "0.0179"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "fifthRatio: " + ex.getMessage());
            fifthRatio= 0.0179;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_five_ratio", fifthRatio + "").apply();
        }

        try {
            sixthRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_six_ratio", "0.0194"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "sixthRatio: " + ex.getMessage());
            sixthRatio = 0.0194;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_six_ratio", sixthRatio + "").apply();
        }

        // Old commands must be removed before the list is replaced on the next line. Removal needs
        // the same instances that were added, and after the reassignment those are no longer
        // reachable from here. The null check covers the first call, when nothing has been queued
        // yet.
        if(this.commands != null && !this.commands.isEmpty()) {
            for(ObdCommand command: commands){
                MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDCommand(command);
            }
        }
        commands = new ArrayList<>();
        // getInt throws ClassCastException if a slot key was stored as another type, and nothing
        // here catches it.
        Widget1ID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("widget1", 1);
        Widget2ID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("widget2", 0);
        Widget3ID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("widget3", 0);
        Widget4ID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("widget4", 0);
        // Set by every OBD-backed case except speed (1). It decides whether this fragment
        // registers as a sensor listener and whether any queued command is handed to the service
        // at all.
        boolean hasOBDCommand = false;

        // The four switches are identical apart from the slot views they touch. An ID with no
        // case, such as a negative number or anything above 11, leaves that slot's views exactly
        // as they were and queues nothing for it.
        switch (Widget1ID){
            // An empty slot hides only its icon in edit mode; the container and value keep
            // whatever visibility they already had. INVISIBLE rather than GONE keeps the slot's
            // space in the layout, so the other slots do not shift.
            case 0:
                widget_small_1_icon.setVisibility(View.INVISIBLE);
                if(EditWidgetsMode){
                    widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
                }else{
                    widget_small_1.setVisibility(View.INVISIBLE);
                    widget_small_1_val.setVisibility(View.INVISIBLE);
                }
                break;
            // Speed is polled over OBD only when GPS speed is not preferred. Either way this case
            // leaves hasOBDCommand unchanged.
            case 1:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_speedo_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                if(!speedFromGPS) {
                    SpeedCommand speedCommand = new SpeedCommand();
                    commands.add(speedCommand);
                }
                break;
            // Altitude, heading and trip distance (2 to 4) show an icon but queue no OBD command
            // and leave hasOBDCommand unchanged.
            case 2:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_altitude_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 3:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_heading_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 4:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trip_distance_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 5:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_temperature_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                EngineCoolantTemperatureCommand engineCoolantTemperatureCommand = new EngineCoolantTemperatureCommand();
                commands.add(engineCoolantTemperatureCommand);
                hasOBDCommand = true;
                break;
            case 6:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_battery_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                ModuleVoltageCommand moduleVoltageCommand = new ModuleVoltageCommand();
                commands.add(moduleVoltageCommand);
                hasOBDCommand = true;
                break;
            case 7:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_error_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
                commands.add(troubleCodesCommand);
                hasOBDCommand = true;
                break;
            case 8:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_rpm));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                // Nothing de-duplicates the list. RPM in two slots, or RPM in one slot and the
                // gear widget in another, queues two separate RPMCommand instances, and both are
                // handed to the service.
                RPMCommand rpmCommand = new RPMCommand();
                commands.add(rpmCommand);
                hasOBDCommand = true;
                break;
            case 9:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_fuel));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();
                commands.add(fuelLevelCommand);
                hasOBDCommand = true;
                break;

            case 10:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_gear));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                // Gear (10) queues its own RPMCommand and, unless GPS speed is preferred, its own
                // SpeedCommand. These are separate from any queued for RPM (8) or speed (1) in
                // other slots.
                RPMCommand rpmCommand2 = new RPMCommand();
                commands.add(rpmCommand2);
                if(!speedFromGPS) {
                    SpeedCommand speedCommand2 = new SpeedCommand();
                    commands.add(speedCommand2);
                }
                hasOBDCommand = true;
                break;

            case 11:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_o2_mix));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                OxygenSensor1 oxygenSensor = new OxygenSensor1();
                commands.add(oxygenSensor);
                hasOBDCommand = true;
                break;
        }

        // Same mapping as slot 1, applied to slot 2's views.
        switch (Widget2ID){
            case 0:
                widget_small_2_icon.setVisibility(View.INVISIBLE);
                if(EditWidgetsMode){
                    widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
                }else{
                    widget_small_2_val.setVisibility(View.INVISIBLE);
                    widget_small_2.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_speedo_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                if(!speedFromGPS) {
                    SpeedCommand speedCommand = new SpeedCommand();
                    commands.add(speedCommand);
                }
                break;
            case 2:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_altitude_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 3:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_heading_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 4:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trip_distance_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 5:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_temperature_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                EngineCoolantTemperatureCommand engineCoolantTemperatureCommand = new EngineCoolantTemperatureCommand();
                commands.add(engineCoolantTemperatureCommand);
                hasOBDCommand = true;
                break;
            case 6:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_battery_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                ModuleVoltageCommand moduleVoltageCommand = new ModuleVoltageCommand();
                commands.add(moduleVoltageCommand);
                hasOBDCommand = true;
                break;
            case 7:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_error_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
                commands.add(troubleCodesCommand);
                hasOBDCommand = true;
                break;
            case 8:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_rpm));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand = new RPMCommand();
                commands.add(rpmCommand);
                hasOBDCommand = true;
                break;
            case 9:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_fuel));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();
                commands.add(fuelLevelCommand);
                hasOBDCommand = true;
                break;
            case 10:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_gear));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand2 = new RPMCommand();
                commands.add(rpmCommand2);
                if(!speedFromGPS) {
                    SpeedCommand speedCommand2 = new SpeedCommand();
                    commands.add(speedCommand2);
                }
                hasOBDCommand = true;
                break;

            case 11:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_o2_mix));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                OxygenSensor1 oxygenSensor = new OxygenSensor1();
                commands.add(oxygenSensor);
                hasOBDCommand = true;
                break;
        }

        // Same mapping as slot 1, applied to slot 3's views.
        switch (Widget3ID){
            case 0:
                widget_small_3_icon.setVisibility(View.INVISIBLE);
                if(EditWidgetsMode){

                    widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
                }else{
                    widget_small_3_val.setVisibility(View.INVISIBLE);
                    widget_small_3.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_speedo_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                if(!speedFromGPS) {
                    SpeedCommand speedCommand = new SpeedCommand();
                    commands.add(speedCommand);
                }
                break;
            case 2:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_altitude_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 3:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_heading_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 4:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trip_distance_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 5:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_temperature_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                EngineCoolantTemperatureCommand engineCoolantTemperatureCommand = new EngineCoolantTemperatureCommand();
                commands.add(engineCoolantTemperatureCommand);
                hasOBDCommand = true;
                break;
            case 6:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_battery_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                ModuleVoltageCommand moduleVoltageCommand = new ModuleVoltageCommand();
                commands.add(moduleVoltageCommand);
                hasOBDCommand = true;
                break;
            case 7:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_error_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
                commands.add(troubleCodesCommand);
                hasOBDCommand = true;
                break;
            case 8:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_rpm));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand = new RPMCommand();
                commands.add(rpmCommand);
                hasOBDCommand = true;
                break;
            case 9:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_fuel));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();
                commands.add(fuelLevelCommand);
                hasOBDCommand = true;
                break;
            case 10:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_gear));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand2 = new RPMCommand();
                commands.add(rpmCommand2);
                if(!speedFromGPS) {
                    SpeedCommand speedCommand2 = new SpeedCommand();
                    commands.add(speedCommand2);
                }
                hasOBDCommand = true;
                break;

            case 11:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_o2_mix));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                OxygenSensor1 oxygenSensor = new OxygenSensor1();
                commands.add(oxygenSensor);
                hasOBDCommand = true;
                break;
        }

        // Same mapping as slot 1, applied to slot 4's views.
        switch (Widget4ID){
            case 0:
                widget_small_4_icon.setVisibility(View.INVISIBLE);
                if(EditWidgetsMode){
                    widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
                }else{
                    widget_small_4_val.setVisibility(View.INVISIBLE);
                    widget_small_4.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_speedo_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                if(!speedFromGPS) {
                    SpeedCommand speedCommand = new SpeedCommand();
                    commands.add(speedCommand);
                }
                break;
            case 2:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_altitude_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 3:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_heading_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 4:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trip_distance_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 5:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_temperature_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                EngineCoolantTemperatureCommand engineCoolantTemperatureCommand = new EngineCoolantTemperatureCommand();
                commands.add(engineCoolantTemperatureCommand);
                hasOBDCommand = true;
                break;
            case 6:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_battery_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                ModuleVoltageCommand moduleVoltageCommand = new ModuleVoltageCommand();
                commands.add(moduleVoltageCommand);
                hasOBDCommand = true;
                break;
            case 7:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_error_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
                commands.add(troubleCodesCommand);
                hasOBDCommand = true;
                break;
            case 8:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_rpm));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand = new RPMCommand();
                commands.add(rpmCommand);
                hasOBDCommand = true;
                break;
            case 9:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_fuel));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();
                commands.add(fuelLevelCommand);
                hasOBDCommand = true;
                break;
            case 10:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_gear));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand2 = new RPMCommand();
                commands.add(rpmCommand2);
                if(!speedFromGPS) {
                    SpeedCommand speedCommand2 = new SpeedCommand();
                    commands.add(speedCommand2);
                }
                hasOBDCommand = true;
                break;

            case 11:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_o2_mix));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                OxygenSensor1 oxygenSensor = new OxygenSensor1();
                commands.add(oxygenSensor);
                hasOBDCommand = true;
                break;
        }


        // This is read after the switches, so a fuel level widget still sets hasOBDCommand even
        // when its command will be skipped below. With fuel level as the only widget that needs
        // OBD, the service is still registered with and connected, but no command is queued.
        calcFuel = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("calculated_fuel_level", false);

        if(hasOBDCommand){
            // Registration and the connect request run on every rebuild that has an OBD-backed
            // widget, and always before the commands are queued.
            MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDSensorInterface(this);
            MainActivity.getModules().getOBDServiceManager(requireContext()).connectOBD();
            for(ObdCommand command: commands) {
                if(!calcFuel) {
                    MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDCommand(command);
                }else{
                    // With the calculated fuel level on, the fuel level is not polled from the ECU
                    if(!command.getName().contains("Fuel Level")){
                        MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDCommand(command);
                    }
                }
            }
        }else{
            // The previous commands were already removed at the top of this method, so only the
            // listener needs undoing here. The new list is still kept in commands but nothing in
            // it is handed to the service.
            MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDSensorInterface(this);
        }
    }
}
