/*
 * Builds the ordered catalogue of indicator entries that the sensor selection grid shows, once per
 * instance. The first call to getSensorList resolves every name string and icon through the
 * controller's context and caches the result; each later call returns that same list object, so
 * names and icons stay as they were at that first call. List order is display order and is
 * independent of the ids, which are what gets stored in preferences. The ids run from 0 to 32 out
 * of sequence, and no entry uses 29, so an id is never a usable list index.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

public class SensorList {

    /**
     * Source of the context used for string and drawable lookups; it must be able to supply a
     * context by the time getSensorList is first called.
     */
    private final ModulesController modulesController;

    public SensorList(ModulesController modulesController){
        this.modulesController = modulesController;
    }

    /**
     * Null until the first getSensorList call, then holds the cached entries for the life of this
     * object.
     */
    private List<SensorData> sensorList;

    public List<SensorData> getSensorList() {
        // The list is filled only while it is still null, so repeated calls do no resource lookups
        // and never add duplicate entries.
        if(sensorList==null){
            sensorList = new ArrayList<>();
            // Id 20 is the entry at position 0, which SensorSelectDialog falls back to when the
            // stored id matches no entry. It is built with showOnRoadbook false, so the adapter
            // shows its hidden message over it on that panel.
            sensorList.add(new SensorData(20,modulesController.getContext().getString(R.string.widget_info_obd_none_title),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_invisible),false));

            // Id 0 is what a missing preference reads back as in SensorSelectDialog, so with
            // nothing saved this second tile is the one preselected.
            sensorList.add(new SensorData(0,modulesController.getContext().getString(R.string.widget_info_obd_none_reset),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_plus),true));

            // Ids 1, 2 and 3 follow in order, and each is allowed on the roadbook panel.
            sensorList.add(new SensorData(1,modulesController.getContext().getString(R.string.widget_info_gps_speed_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_speed),true));

            sensorList.add(new SensorData(2,modulesController.getContext().getString(R.string.widget_info_gps_altitude_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_altitude),true));

            sensorList.add(new SensorData(3,modulesController.getContext().getString(R.string.widget_info_gps_heading_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_heading),true));

            // Id 24 sits between 3 and 22 because its place in this sequence sets where it appears
            // in the grid, not its id.
            sensorList.add(new SensorData(24,modulesController.getContext().getString(R.string.widget_info_gps_cardinal_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_cardinal_compass),true));

            // Reordering these calls moves tiles but leaves saved selections intact, because
            // selections store ids rather than positions.
            sensorList.add(new SensorData(22,modulesController.getContext().getString(R.string.widget_info_clock_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_clock),true));

            // Ids 4 through 9 are the only entries besides id 20 built with showOnRoadbook false,
            // so on the roadbook panel the adapter overlays its hidden message on each of them.
            sensorList.add(new SensorData(4,modulesController.getContext().getString(R.string.widget_info_gps_trip_max_speed_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_max_speed),false));

            // Uses the global_icon_distance drawable, as id 23 does further down.
            sensorList.add(new SensorData(5,modulesController.getContext().getString(R.string.widget_info_gps_trip_distance_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_distance),false));

            sensorList.add(new SensorData(6,modulesController.getContext().getString(R.string.widget_info_gps_trip_total_time_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_total_time),false));

            sensorList.add(new SensorData(7,modulesController.getContext().getString(R.string.widget_info_gps_trip_travel_time_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_travel_time),false));

            sensorList.add(new SensorData(8,modulesController.getContext().getString(R.string.widget_info_gps_trip_stop_time_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_stop_time),false));

            sensorList.add(new SensorData(9,modulesController.getContext().getString(R.string.widget_info_gps_trip_avg_speed_name),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_avg_speed),false));

            // Ids 10 to 19 run consecutively from here, and each is allowed on the roadbook panel.
            sensorList.add(new SensorData(10, modulesController.getContext().getString(R.string.widget_info_obd_speed_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_speed),true));

            sensorList.add(new SensorData(11, modulesController.getContext().getString(R.string.widget_info_obd_rpm_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_rpm),true));

            sensorList.add(new SensorData(12, modulesController.getContext().getString(R.string.widget_info_obd_coolant_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_temperature),true));

            // Uses global_icon_obd_battery, the same drawable as id 21 below, so those two tiles
            // differ only by their names.
            sensorList.add(new SensorData(13, modulesController.getContext().getString(R.string.widget_info_obd_voltage_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_battery),true));

            sensorList.add(new SensorData(14, modulesController.getContext().getString(R.string.widget_info_obd_fuel_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_fuel),true));

            sensorList.add(new SensorData(15, modulesController.getContext().getString(R.string.widget_info_obd_tbposition_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_throttle),true));

            sensorList.add(new SensorData(16, modulesController.getContext().getString(R.string.widget_info_obd_spark_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_spark),true));

            sensorList.add(new SensorData(17, modulesController.getContext().getString(R.string.widget_info_obd_map_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_map),true));

            sensorList.add(new SensorData(18, modulesController.getContext().getString(R.string.widget_info_obd_intake_temp_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_iat),true));

            sensorList.add(new SensorData(19, modulesController.getContext().getString(R.string.widget_info_obd_intake_maf_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_maf),true));

            // Id 21 comes after 19, which keeps ids 10 to 19 in one unbroken run.
            sensorList.add(new SensorData(21, modulesController.getContext().getString(R.string.widget_info_adv_voltage_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_battery),true));


            // Id 23 shares the distance icon with id 5 but, unlike id 5, may be used on the
            // roadbook panel.
            sensorList.add(new SensorData(23, modulesController.getContext().getString(R.string.home_widget_odo_title),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_distance),true));

            sensorList.add(new SensorData(25, modulesController.getContext().getString(R.string.home_widget_tpms_title),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_tpms),true));

            sensorList.add(new SensorData(26, modulesController.getContext().getString(R.string.obd_sensors_oil_temp_short_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_oil_temperature),true));

            sensorList.add(new SensorData(27, modulesController.getContext().getString(R.string.obd_sensors_air_fuel_ratio_short_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_obd_air_fuel),true));

            sensorList.add(new SensorData(28, modulesController.getContext().getString(R.string.obd_sensors_fuel_consumption_short_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_fuel_immediate),true));

            // The sequence jumps from 28 to 30. A stored 29 would therefore match nothing, and the
            // dialog would preselect position 0.
            sensorList.add(new SensorData(30, modulesController.getContext().getString(R.string.obd_sensors_baro_short_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_chip),true));

            // Id 31 shares global_icon_chip with id 30.
            sensorList.add(new SensorData(31, modulesController.getContext().getString(R.string.obd_sensors_temp_short_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_icon_chip),true));

            // Any new entry needs an id no other entry uses, because the dialog's lookup stops at
            // the first matching id.
            sensorList.add(new SensorData(32, modulesController.getContext().getString(R.string.obd_sensors_bmw_gear_short_label),
                    AppCompatResources.getDrawable(modulesController.getContext(),
                            R.drawable.global_obd_gear_icon),true));
        }

        // Returns the cached list itself, not a copy, so a caller's changes to it appear in every
        // later call.
        return sensorList;
    }
}
