/*
 * Home-screen trip widget showing distance, total, travel and stop times and average speed, which
 * the location service manager pushes in as strings. The constructor picks one of three layouts by
 * panel position and wires the reset button to a yes/no confirmation that resets the trip only on
 * yes. loadView adds the layout and subscribes to trip updates, and removeView takes it out and
 * unsubscribes; onResume and onPause keep isResumed in step with that subscription. In controller
 * lock mode the reset button is highlighted and the enter key presses it.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_location.interfaces.TripInterface;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class Trip implements TripInterface {

    private final ModulesController modulesController;
    /**
     * True while this widget is registered with the location service manager; only onResume and
     * onPause change it.
     */
    private boolean isResumed = false;

    private final View inflatedLayoutView;
    private final View container;

    /**
     * Each of these is null when the chosen layout has no view with that id, which the setters
     * below check for.
     */
    private final TextView distance_value;
    private final TextView total_time_value;
    private final TextView travel_time_value;
    private final TextView stop_time_value;
    private final TextView avg_speed_value;

    private final ConstraintLayout trip_reset_button;
    private final TextView trip_reset_button_text;

    public Trip(ModulesController modulesController, LayoutInflater inflater, View container, WidgetData.WidgetPanels panel) {

        this.modulesController = modulesController;

        // bottom and center_top have layouts of their own; every other panel value uses the shared
        // panels layout.
        switch (panel) {
            case bottom:
                this.inflatedLayoutView = inflater.inflate(R.layout.main_widgets_trip_bottom, (ViewGroup) container, false);
                break;
            case center_top:
                this.inflatedLayoutView = inflater.inflate(R.layout.main_widgets_trip_center_top, (ViewGroup) container, false);
                break;
            default:
                this.inflatedLayoutView = inflater.inflate(R.layout.main_widgets_trip_panels, (ViewGroup) container, false);
                break;
        }

        this.container = container;

        distance_value = inflatedLayoutView.findViewById(R.id.distance_value);
        total_time_value = inflatedLayoutView.findViewById(R.id.total_time_value);
        travel_time_value = inflatedLayoutView.findViewById(R.id.travel_time_value);
        stop_time_value = inflatedLayoutView.findViewById(R.id.stop_time_value);
        avg_speed_value = inflatedLayoutView.findViewById(R.id.avg_speed_value);

        trip_reset_button = inflatedLayoutView.findViewById(R.id.trip_reset_button);
        trip_reset_button_text = inflatedLayoutView.findViewById(R.id.reset_trip);

        // The press animation plays first, and the confirmation dialog opens from its callback.
        trip_reset_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
            dialogOutput output = selection -> {
                // The dialog hands back the label of the pressed button, so the answer is told
                // apart by comparing it with the localized yes string; the dialog closes on either
                // answer.
                if(selection.equals(modulesController.getContext().getResources().getString(R.string.yes)))
                {
                    modulesController.getLocationServiceManager().resetTrip();
                }
                modulesController.getDialogManager().closeDialog();
            };

            modulesController.getDialogManager().twoButtonDialog(output,
                    modulesController.getContext().getResources().getString(R.string.trip_reset_confirmation_title),
                    modulesController.getContext().getResources().getString(R.string.trip_reset_confirmation_message),
                    modulesController.getContext().getResources().getString(R.string.yes),
                    modulesController.getContext().getResources().getString(R.string.no),
                    AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.main_widget_trip_finish_flag),
                    true);
        }, trip_reset_button));
    }

    public boolean isResumed()
    {
        return isResumed;
    }

    public void loadView()
    {
        if(this.inflatedLayoutView != null)
        {
            ((ViewGroup) this.container).addView(this.inflatedLayoutView);
        }
        // Subscribes after adding the view, so one call both shows the widget and starts trip
        // updates.
        onResume();
    }

    public void removeView()
    {
        if(this.inflatedLayoutView != null)
        {
            ((ViewGroup) this.container).removeView(this.inflatedLayoutView);
        }
        // Unsubscribes after removal, so a removed widget stops receiving trip values.
        onPause();
    }

    public void onPause() {
        // Unregisters this same instance that interfaceAddTrip registered in onResume.
        modulesController.getLocationServiceManager().interfaceRemoveTrip(this);
        isResumed = false;
    }

    public void onResume() {
        modulesController.getLocationServiceManager().interfaceAddTrip(this);
        isResumed = true;
    }

    /**
     * The location service writes each value, in the unit set by the miles preference.
     */
    @Override
    public void setTripDistance(String distance) {
        // Skips the update when this layout variant has no distance view.
        if(distance_value!=null) {
            distance_value.setText(distance);
        }
    }

    @Override
    public void setTripTotalTime(String time) {
        if(total_time_value!=null) {
            total_time_value.setText(time);
        }
    }

    @Override
    public void setTripTravelTime(String time) {
        if(travel_time_value!=null) {
            travel_time_value.setText(time);
        }
    }

    @Override
    public void setTripStopTime(String time) {
        if(stop_time_value!=null) {
            stop_time_value.setText(time);
        }
    }

    @Override
    public void setAverageSpeed(String average) {
        if(avg_speed_value!=null) {
            avg_speed_value.setText(average);
        }
    }

    /** The widget has no maximum-speed field. */
    @Override
    public void setTripMaxSpeed(String speedMax) {
    }

    /**
     * Highlights the reset button with the red selected contour while the controller has locked
     * onto this widget.
     */
    public void enterControllerLockedMode() {
        trip_reset_button_text.setBackgroundResource(R.drawable.main_buttons_contour_selected_red);

        // The TextLight theme attribute is resolved with references followed, and its colour is
        // read from typedValue.data.
        TypedValue typedValue = new TypedValue();
        modulesController.getActivity().getTheme().resolveAttribute(R.attr.TextLight, typedValue, true);

        trip_reset_button_text.setTextColor(typedValue.data);
    }

    public void exitControllerLockedMode() {
        // Only the background goes back to the unselected contour; the text colour is the same
        // TextLight value that locked mode sets.
        trip_reset_button_text.setBackgroundResource(R.drawable.main_buttons_contour_unselected);

        TypedValue typedValue = new TypedValue();
        modulesController.getActivity().getTheme().resolveAttribute(R.attr.TextLight, typedValue, true);

        trip_reset_button_text.setTextColor(typedValue.data);
    }

    public void onKeyPress(ControllerManager.controllerKeys key) {
        // Any key other than enter is ignored.
        if (key == ControllerManager.controllerKeys.enter)
        {
            // Simulates a tap, so the same animated press and confirmation dialog run as for a
            // touch; lock mode is then left and the button's normal look restored.
            trip_reset_button.callOnClick();
            modulesController.getWidgetsManager().exitLockMode();
            exitControllerLockedMode();
        }
    }
}
