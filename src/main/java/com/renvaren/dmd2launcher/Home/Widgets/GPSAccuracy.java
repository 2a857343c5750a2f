/*
 * A debug home widget that shows GPS precision readings in a layout whose fields carry
 * trip-statistic ids. Each GPSPrecision callback writes one reading to a fixed field: location
 * radius to distance, moving state to total time, bearing to travel time, altitude to stop time,
 * speed to average speed, and validation to the reset-trip label. The value setters print three
 * decimals, and each state setter colours its field green on pass and red on fail. loadView
 * attaches the layout and resumes, and removeView detaches it and pauses.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2_location.interfaces.GPSPrecision;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;

public class GPSAccuracy extends Widget implements GPSPrecision {

    protected final ModulesController modulesController;
    protected final View container;
    protected final WidgetData.WidgetPanels panel;

    /**
     * Inflated once in the constructor without being attached, so it appears on screen only after
     * loadView adds it to the container.
     */
    private final View inflatedLayoutView;

    /**
     * Field names follow the layout ids, not what they show: each holds the GPS reading assigned
     * by the setters below.
     */
    private final AppCompatTextView distance_value,total_time_value,travel_time_value,stop_time_value,avg_speed_value;
    private final AppCompatTextView reset_trip;

    public GPSAccuracy(ModulesController modulesController, View container, WidgetData.WidgetPanels panel){
        this.modulesController = modulesController;
        this.container = container;
        this.panel = panel;

        // The container is cast to ViewGroup here and in loadView and removeView, so it must be a
        // ViewGroup or a ClassCastException follows; passing it as parent with attach false gives
        // the view its layout params without adding it.
        inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_gps_precision, (ViewGroup) container, false);

        distance_value = inflatedLayoutView.findViewById(R.id.distance_value);
        total_time_value = inflatedLayoutView.findViewById(R.id.total_time_value);
        travel_time_value = inflatedLayoutView.findViewById(R.id.travel_time_value);
        stop_time_value = inflatedLayoutView.findViewById(R.id.stop_time_value);
        avg_speed_value = inflatedLayoutView.findViewById(R.id.avg_speed_value);
        reset_trip = inflatedLayoutView.findViewById(R.id.reset_trip);
    }

    public void loadView(){
        if (inflatedLayoutView != null){
            ((ViewGroup)container).addView(inflatedLayoutView);
        }

        // Resuming after the view is added keeps isResumed true for as long as the layout is
        // attached.
        onResume();
    }

    public void removeView(){
        if (inflatedLayoutView != null) {
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }
        // Pausing after detaching is the mirror of loadView, leaving isResumed false once the view
        // is gone.
        onPause();
    }

    // Written before Widget had destroyView; like EmptySlot it holds no task or dialog to release.
    @Override
    public void destroyView() {
    }

    @Override
    public void onPause() {
        // Only this flag changes on pause and resume; the GPS setters below still update the text
        // views either way.
        isResumed = false;
    }

    @Override
    public void onResume() {
        isResumed = true;
    }

    @Override
    public String getWidgetShortName() {
        return "GPS DEBUG";
    }

    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    /**
     * Reports that this widget takes no controller actions, which matches the empty locked-mode
     * and key handlers.
     */
    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {

    }

    @Override
    public void setSpeedAccuracy(float accuracy) {
        if (avg_speed_value != null){
            // Locale.UK keeps the decimal separator a dot on any device locale; for example 2.5f
            // becomes "2.500".
            avg_speed_value.setText(String.format(Locale.UK,"%.3f",accuracy));
        }
    }

    @Override
    public void setSpeedAccuracyState(boolean pass) {
        if (avg_speed_value != null){
            if (pass){
                // A passing state colours the reading green and a failing one red, in the same
                // text view that holds the value.
                avg_speed_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_green));
            }else{
                avg_speed_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_red));
            }
        }
    }

    @Override
    public void setAltitudeAccuracy(double accuracy) {
        if (stop_time_value != null){
            // Takes a double where the other accuracies are floats; "%.3f" formats both the same
            // way.
            stop_time_value.setText(String.format(Locale.UK,"%.3f",accuracy));
        }
    }

    @Override
    public void setAltitudeAccuracyState(boolean pass) {
        if (stop_time_value != null){
            if (pass){
                stop_time_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_green));
            }else{
                stop_time_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_red));
            }
        }
    }

    @Override
    public void setBearingAccuracy(float accuracy) {
        if (travel_time_value != null){
            travel_time_value.setText(String.format(Locale.UK,"%.3f",accuracy));
        }
    }

    @Override
    public void setBearingAccuracyState(boolean pass) {
        if (travel_time_value != null){
            if (pass){
                travel_time_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_green));
            }else{
                travel_time_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_red));
            }
        }
    }

    @Override
    public void setLocationAccuracyRadius(float accuracy) {
        if (distance_value != null){
            distance_value.setText(String.format(Locale.UK,"%.3f",accuracy));
        }
    }

    @Override
    public void setLocationAccuracyState(boolean pass) {
        if (distance_value != null){
            if (pass){
                distance_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_green));
            }else{
                distance_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_red));
            }
        }
    }

    @Override
    public void setMoving(boolean isMoving) {
        if (total_time_value != null){
            if (isMoving){
                // The moving state replaces the text with a fixed word rather than a number, so
                // colour and wording change together.
                total_time_value.setText("Motion");
                total_time_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_green));
            }else{
                total_time_value.setText("Stopped");
                total_time_value.setTextColor(ContextCompat.getColor(modulesController.getContext(),R.color.gps_icon_red));
            }
        }
    }

    @Override
    public void setLocationValidated(boolean valid) {
        if (reset_trip != null){
            if (valid){
                // The reset-trip label serves as a badge here, swapping both its text and its
                // background drawable on each call.
                reset_trip.setText("VALIDATED");
                reset_trip.setBackgroundResource(R.drawable.home_widgets_gps_accuracy_button_selected_fill_green);
            }else{
                reset_trip.setText("IGNORED");
                reset_trip.setBackgroundResource(R.drawable.home_widgets_gps_accuracy_button_selected_fill_red);
            }
        }
    }
}
