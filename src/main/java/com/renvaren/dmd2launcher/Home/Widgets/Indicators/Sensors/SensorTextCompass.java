/*
 * Shows the heading from the location module as a compass point, with dashes marking how far the
 * heading lies off that point's centre. Only the float heading callback is used. While the sensor
 * is resumed and no earlier update is pending, each heading is converted on a worker task and the
 * result is set as the text.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import androidx.annotation.NonNull;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.HeadingInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorTextCompass extends IndicatorSensor implements HeadingInterface {

    private Future<?> setValue = null;
    public SensorTextCompass(ModulesController modulesController, View view, WidgetData.WidgetPanels panel) {
        super(modulesController, view, panel, "-");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getLocationDMD().interfaceAddHeading(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getLocationDMD().interfaceRemoveHeading(this);
    }

    @NonNull
    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_gps_cardinal_label);
    }


    @Override
    public void notifyHeadingString(String text) {
        // Not used here
    }

    @Override
    public void notifyHeadingFloat(float heading) {
        if (isResumed()) {
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> {
                    String cardinal = headingToCardinal(heading);
                    // A null result leaves the previous text in place.
                    if (cardinal != null) {
                        safeSetText(cardinal);
                    }
                });
            }
        }
    }

    private static String headingToCardinal(float heading) {
        // Headings from 0 up to 22 return a bare "N", without the spaces or dashes that the other
        // branches add.
        if (heading >= 0 && heading < 22) return "N";
        int[][] directions = {
                {23, 67, 45},   // NE: center 45
                {68, 112, 90},  // E
                {113, 157, 135},// SE: center 135
                {158, 202, 180},// S
                {203, 247, 225},// SW: center 225
                {248, 292, 270},// W
                {293, 337, 315} // NW: center 315
        };
        String[] labels = {"NE", "E", "SE", "S", "SW", "W", "NW"};

        // Ranges are tested in order, with an inclusive start and an exclusive end. For example,
        // 60 falls in NE and formats as " NE -", since 60 - 45 = 15 is over 10.
        for (int i = 0; i < directions.length; i++) {
            if (heading >= directions[i][0] && heading < directions[i][1]) {
                return formatDirection(heading, directions[i][2], labels[i]);
            }
        }
        // North wraps around
        if (heading >= 338) {
            return formatDirection(heading, 360, "N");
        }
        // Headings outside every range (gaps between ranges, negative values)
        return null;
    }

    // Adds "-" or "--" on the side the heading deviates from the direction's center (more than 10 or 25 degrees)
    private static String formatDirection(float heading, int center, String dir) {
        // The cast truncates toward zero, so 55.9 against a centre of 45 gives 10, which adds no
        // dash.
        int diff = (int)(heading - center);
        String left = (diff < -25) ? "--" : (diff < -10 ? "-" : "");
        String right = (diff > 25) ? "--" : (diff > 10 ? "-" : "");
        return left + " " + dir + " " + right;
    }
}
