/*
 * Shows trip statistics (distance, total, travel and stop time, and average speed) in a home
 * widget, and lets the user reset the trip. The constructor picks a layout from the panel, the
 * orientation and the screen width, and wires the reset button to a yes/no confirmation dialog
 * that calls TripReset on yes. While resumed, the widget is registered with the location module.
 * Each of the five setters pushes its value through its own worker task and then sets the text on
 * the main thread. In controller-locked mode, button_1 presses reset and leaves lock mode, and
 * button_2 leaves widget focus.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.TripInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.concurrent.Future;

public class Trip extends Widget implements TripInterface {

    /**
     * The confirmation dialog that is open now, or null. An old dialog is closed before a new one
     * opens, so at most one is tracked.
     */
    private DMDDialog tripResetDialog =null;
    private final View inflatedLayoutView;

    private final ModulesController modulesController;
    private final AppCompatTextView distance_value;
    private final AppCompatTextView total_time_value;
    private final AppCompatTextView travel_time_value;
    private final AppCompatTextView stop_time_value;
    private final AppCompatTextView avg_speed_value;
    private final ConstraintLayout trip_reset_button_container;
    private final ConstraintLayout trip_reset_button;
    private final AppCompatTextView trip_reset_label;
    private final View container;

    public Trip(ModulesController modulesController, View container, WidgetData.WidgetPanels panel){
        this.modulesController = modulesController;
        this.container = container;
        // center_top picks a landscape or portrait layout, and bottom has one layout. Every other
        // panel picks the ultra-wide automotive layout, the normal landscape layout or the
        // portrait layout, in that order of checks.
        switch (panel){

            case center_top:
                if(container.getResources().getBoolean(R.bool.is_landscape)) {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_trip_center_top, (ViewGroup) container, false);
                }else{
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_trip_center_top_portrait, (ViewGroup) container, false);
                }
                break;
            case bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_trip_bottom,(ViewGroup) container, false);
                break;
            default:
                if(container.getResources().getBoolean(R.bool.is_landscape)) {
                    if(Screen.isUltraWideLandscape(modulesController.getContext())){
                        inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_trip_panels_automotive, (ViewGroup) container, false);
                    }else{
                        inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_trip_panels, (ViewGroup) container, false);
                    }

                }else{
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_trip_panels_portrait, (ViewGroup) container, false);
                }

                break;
        }

        // findViewById returns null for an id a layout lacks. The click listener below is set
        // without a null check, so every layout chosen above needs a view with id
        // trip_reset_button.
        distance_value = inflatedLayoutView.findViewById(R.id.distance_value);
        total_time_value = inflatedLayoutView.findViewById(R.id.total_time_value);
        travel_time_value = inflatedLayoutView.findViewById(R.id.travel_time_value);
        stop_time_value = inflatedLayoutView.findViewById(R.id.stop_time_value);
        avg_speed_value = inflatedLayoutView.findViewById(R.id.avg_speed_value);
        // The field names and ids cross over: the clickable container is R.id.trip_reset_button,
        // and the button whose background changes is R.id.reset_trip.
        trip_reset_button_container = inflatedLayoutView.findViewById(R.id.trip_reset_button);
        trip_reset_button = inflatedLayoutView.findViewById(R.id.reset_trip);
        trip_reset_label = inflatedLayoutView.findViewById(R.id.reset_trip_text);

        // The press is handed to Animate.buttonPressCallback together with the container, and the
        // dialog work is posted to the main thread.
        trip_reset_button_container.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            // Closes any dialog that is still open, so that repeated presses never stack dialogs.
            if(tripResetDialog !=null){
                tripResetDialog.close();
                tripResetDialog =null;
            }

            // Receives the label of the button the user pressed. Only a label equal to the yes
            // string resets the trip; the no label just closes the dialog.
            dialogOutput dialogOutputReceiver = s -> {
                if(tripResetDialog !=null){
                    tripResetDialog.close();
                    tripResetDialog =null;
                }
                modulesController.getDialogManager().closeDialog(tripResetDialog);
                if(s.equals(modulesController.getContext().getResources().getString(R.string.yes))){
                    modulesController.getLocationDMD().TripReset();
                }
            };
            // The arguments are the receiver, the title, the message, the yes and no labels, and
            // the finish-flag drawable, in that order.
            tripResetDialog = modulesController.getDialogManager().twoButtonDialog(dialogOutputReceiver,modulesController.getContext().getResources().getString(R.string.trip_reset_confirmation_title),modulesController.getContext().getResources().getString(R.string.trip_reset_confirmation_message),modulesController.getContext().getResources().getString(R.string.yes),modulesController.getContext().getResources().getString(R.string.no), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.home_widgets_trip_dialog_finish_flag),true);

        }),trip_reset_button_container));

    }

    @Override
    public void loadView() {
        if(inflatedLayoutView!=null&&container!=null){
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        // Resuming registers the widget for trip updates.
        onResume();
    }

    @Override
    public void destroyView() {
        try {
            // Closes any open dialog and also tells the dialog manager. The inner try keeps a
            // failure there from skipping the line that clears the reference.
            if(tripResetDialog !=null){
                tripResetDialog.close();
                try {
                    modulesController.getDialogManager().closeDialog(tripResetDialog);
                }catch (Exception ignored){}
                tripResetDialog =null;
            }
        }catch (Exception exception){

        }

        try {
            if(trip_reset_button_container !=null){
                // Removing the listener stops a press on a destroyed widget from opening a new
                // dialog.
                trip_reset_button_container.setOnClickListener(null);
            }
        }catch (Exception exception){

        }

        try {
            // Each pending update is cancelled on its own, so a failure in one does not keep the
            // others from being cancelled. cancel(false) does not interrupt a task that is already
            // running.
            if(setTripDistance!=null&&!setTripDistance.isDone()&&!setTripDistance.isCancelled()){
                setTripDistance.cancel(false);
            }
        }catch (Exception exception){

        }
        try {
            if(setTripTotalTime!=null&&!setTripTotalTime.isDone()&&!setTripTotalTime.isCancelled()){
                setTripTotalTime.cancel(false);
            }
        }catch (Exception exception){

        }
        try {
            if(setTripTravelTime!=null&&!setTripTravelTime.isDone()&&!setTripTravelTime.isCancelled()){
                setTripTravelTime.cancel(false);
            }
        }catch (Exception exception){

        }
        try {
            if(setTripStopTime!=null&&!setTripStopTime.isDone()&&!setTripStopTime.isCancelled()){
                setTripStopTime.cancel(false);
            }
        }catch (Exception exception){

        }
        try {
            if(setAverageSpeed!=null&&!setAverageSpeed.isDone()&&!setAverageSpeed.isCancelled()){
                setAverageSpeed.cancel(false);
            }
        }catch (Exception exception){

        }

        // Clearing the handles lets each setter start a new task after the next resume.
        setTripDistance =null;
        setTripTotalTime =null;
        setTripTravelTime =null;
        setTripStopTime =null;
        setAverageSpeed =null;

        try {
            // Removes the view from whatever parent it has, which need not be the container.
            if(inflatedLayoutView != null && inflatedLayoutView.getParent() instanceof ViewGroup){
                ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);
            }

        }catch (Exception exception){

        }
    }

    @Override
    public void removeView() {
        // Only detaches the view; references and the listener stay, so a later loadView can attach
        // the view again.
        if(inflatedLayoutView!=null){
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void onPause() {
        // The guard makes pausing idempotent, so the listener is removed only once.
        if(isResumed){
            isResumed =false;
            modulesController.getLocationDMD().interfaceRemoveTrip(this);
        }
    }

    @Override
    public void onResume() {
        if(!isResumed){
            isResumed =true;
            modulesController.getLocationDMD().interfaceAddTrip(this);
        }
    }

    /**
     * Each value has its own handle, so the values are throttled independently; a busy distance
     * update does not block a time update.
     */
    private Future<?> setTripDistance;
    @Override
    public void setTripDistance(String s) {
        if(isResumed){
            // A value that arrives while the previous task is pending is discarded, not queued.
            if(setTripDistance ==null||setTripDistance.isDone()){
                setTripDistance = modulesController.runMultiThread(() -> {
                    if(isResumed){
                        if(distance_value !=null){
                            // setText is posted only when the value differs from what is shown.
                            if(!(distance_value).getText().equals(s)){
                                modulesController.getMainThreadHandler().post(() -> (distance_value).setText(s));
                            }
                        }
                    }
                });
            }


        }
    }

    private Future<?> setTripTotalTime;
    @Override
    public void setTripTotalTime(String s){
        if(isResumed){
            if(setTripTotalTime ==null||setTripTotalTime.isDone()){
                setTripTotalTime = modulesController.runMultiThread(() -> {
                    if(isResumed){
                        if(total_time_value !=null){
                            if(!total_time_value.getText().equals(s)){
                                modulesController.getMainThreadHandler().post(() -> total_time_value.setText(s));
                            }
                        }
                    }
                });
            }


        }
    }

    private Future<?> setTripTravelTime;
    @Override
    public void setTripTravelTime(String s) {
        if(isResumed){
            if(setTripTravelTime ==null||setTripTravelTime.isDone()){
                setTripTravelTime = modulesController.runMultiThread(() -> {
                    if(isResumed){
                        if(travel_time_value !=null){
                            if(!travel_time_value.getText().equals(s)){
                                modulesController.getMainThreadHandler().post(() -> travel_time_value.setText(s));
                            }
                        }
                    }
                });
            }


        }
    }

    private Future<?> setTripStopTime;
    @Override
    public void setTripStopTime(String s) {
        if(isResumed){
            if(setTripStopTime ==null||setTripStopTime.isDone()){
                setTripStopTime = modulesController.runMultiThread(() -> {
                    if(isResumed){
                        if(stop_time_value !=null){
                            if(!stop_time_value.getText().equals(s)){
                                modulesController.getMainThreadHandler().post(() -> stop_time_value.setText(s));
                            }
                        }
                    }
                });
            }


        }
    }

    private Future<?> setAverageSpeed;
    @Override
    public void setAverageSpeed(String s) {
        if(isResumed){
            if(setAverageSpeed ==null||setAverageSpeed.isDone()){
                setAverageSpeed = modulesController.runMultiThread(() -> {
                    if(isResumed&& avg_speed_value !=null){
                        String speed;
                        // The unit suffix is added with no space: "42" becomes "42Mph" when
                        // getUseMiles is true, or "42Km/h" otherwise.
                        if(modulesController.getPreferencesHelper().getUseMiles()){
                            speed = s + "Mph";
                        }else{
                            speed = s + "Km/h";
                        }
                        if(!(avg_speed_value).getText().equals(speed)){
                            modulesController.getMainThreadHandler().post(() -> (avg_speed_value).setText(speed));
                        }
                    }
                });
            }
        }
    }

    /**
     * The maximum speed is accepted but not shown by this widget.
     */
    @Override
    public void setTripMaxSpeed(String s) {

    }


    /**
     * Marks the reset button as the controller target with a red-filled background. The label
     * colour comes from the theme attribute TextLight.
     */
    @Override
    public void enterControllerLockedMode() {
        modulesController.getMainThreadHandler().post(() -> {
            if(isResumed) {
                if (trip_reset_button != null) {
                    trip_reset_button.setBackgroundResource(R.drawable.global_button_round_red_fill);

                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = modulesController.getContext().getTheme();
                    // resolveAttribute with resolveRefs true follows references, so
                    // typedValue.data holds the final colour value.
                    theme.resolveAttribute(R.attr.TextLight, typedValue, true);
                    int textColor = typedValue.data;
                    trip_reset_label.setTextColor(textColor);
                }
            }
        });

    }

    /**
     * Restores the gray outlined background. The label colour is the same TextLight value used in
     * locked mode, so only the background changes.
     */
    @Override
    public void exitControllerLockedMode() {
        modulesController.getMainThreadHandler().post(() -> {
            if(isResumed) {
                if (trip_reset_button != null) {
                    trip_reset_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = modulesController.getContext().getTheme();
                    theme.resolveAttribute(R.attr.TextLight, typedValue, true);
                    int textColor = typedValue.data;
                    trip_reset_label.setTextColor(textColor);
                }
            }
        });

    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes keyType){
         // Key handling is posted to the main thread because it changes views and may open a
         // dialog.
         modulesController.getMainThreadHandler().post(() -> {
             if(isResumed){
                 if(trip_reset_button_container !=null){
                     if(keyType == RemoteControllerKeys.controllerKeyTypes.button_1){
                         // callOnClick runs the same listener as a touch, which opens the
                         // confirmation dialog; the widget then leaves lock mode and restores the
                         // unlocked look.
                         trip_reset_button_container.callOnClick();
                         modulesController.getHomeManager().exitLockMode();
                         exitControllerLockedMode();
                     }else if(keyType == RemoteControllerKeys.controllerKeyTypes.button_2){
                         // button_2 restores the unlocked look and hands focus back to the home
                         // screen without resetting anything.
                         exitControllerLockedMode();
                         modulesController.getHomeManager().exitWidgetFocus();
                     }
                 }
             }
         });
    }
    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_trip_title);
    }

    @Override
    public boolean getGotControllerActions(){
        // True tells the caller that this widget handles controller keys, unlike the speed widget.
        return true;
    }
}
