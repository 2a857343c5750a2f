/*
 * Supplies the fixed catalogue of sensors that the selector dialog offers. The list is built
 * lazily on the first request and cached in a field. It is created once per SensorList instance,
 * and every later call returns that same list object, so changes a caller makes to it are seen by
 * later callers.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Indicators;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

public class SensorList {

    private final ModulesController modulesController;
    /**
     * Null until the first getSensorList call fills it.
     */
    private List<SensorData> sensorList;

    public SensorList(ModulesController modulesController) {

        this.modulesController=modulesController;

    }

    public List<SensorData> getSensorList() {

        // Ids run from 1 to 13 in the order they are added, so each entry sits at position id
        // minus 1. For example, id 4, Trip Max Speed, is at position 3. SensorSelectDialog relies
        // on this when it checks the saved sensor at index savedSensorId-1, so adding or
        // reordering entries must keep ids and positions matched this way. Every entry currently
        // loads the same drawable resource through the controller's context.
        if(sensorList==null) {
            sensorList=new ArrayList<SensorData>();
            sensorList.add(new SensorData(1, "GPS Speed", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(2, "GPS Altitude", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(3, "GPS Bearing", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(4, "Trip Max Speed", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(5, "Trip Distance", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(6, "Trip Total Time", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(7, "Trip Travel Time", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(8, "Trip Stop Time", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(9, "Trip Avg Speed", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(10, "Global Odometer", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(11, "OBD Speed", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(12, "OBD RPM", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));
            sensorList.add(new SensorData(13, "OBD Coolant Temperature", AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_icon_engine_load)));

        }

        return sensorList;
    }

}
