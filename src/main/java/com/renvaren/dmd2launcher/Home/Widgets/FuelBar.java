/*
 * Shows the fuel level as a 0 to 100 bar with a text value, fed by one of two sources that profile
 * preferences choose between. OBD readings arrive in sendFuelLevel as a percentage, and a distance
 * in meters arrives in notifyFuelRemaining and is turned into a remaining range against a
 * configured maximum. onResume registers the widget with the OBD service manager and the location
 * module, and onPause unregisters it; the inherited isResumed flag keeps both idempotent. Each
 * reading is handled in a runMultiThread task, every view change is posted to the main thread
 * handler, and both sources share one pending-task slot plus flags that track which band colors
 * are painted.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.FuelRemaining;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorFuel;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.concurrent.Future;

public class FuelBar extends Widget implements OBDSensorFuel, FuelRemaining {

    /**
     * Value text: "NN%" for OBD readings, or the remaining distance followed by "Mi" or "Km" in
     * calculated mode; it is blank after destroyView.
     */
    private final AppCompatTextView rpmVal;

    /**
     * Bar whose max is set to 100 in the constructor, so both paths pass percentages to
     * setProgress; its highlight gradient is recolored whenever the level moves into another band.
     */
    private final ProgressView rpmBar;

    private final ModulesController modulesController;

    private final View container;
    private final View inflatedLayoutView;
    /**
     * Dialog opened by onLongPress, kept so that a second click, a button choice or destroyView
     * can close it first.
     */
    private DMDDialog fuelOptionDialog = null;
    /**
     * Task from either reading source; a new reading is dropped unless this is null or done, so at
     * most one update runs at a time and rapid readings are thinned out.
     */
    private Future<?> sendRPM;
    /**
     * Set once the OBD path paints red or green and cleared when it goes back to the accent
     * colors; together with onGreenLineOBD it records which band is painted, so the same colors
     * are not posted again for every reading.
     */
    private boolean onRedLineOBD = false;
    /**
     * Same role as onRedLineOBD for the calculated path, paired with onGreenLineCalculated.
     */
    private boolean onRedLineCalculated = false;
    private boolean onGreenLineOBD = false;
    private boolean onGreenLineCalculated = false;

    public FuelBar(final ModulesController modulesController, final View container) {
        this.modulesController = modulesController;
        this.container = container;

        // Inflated with attachToRoot false, so the view joins the container only when loadView
        // adds it.
        inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_obd_rpm, (ViewGroup) container, false);

        rpmBar = inflatedLayoutView.findViewById(R.id.rpmBar);
        rpmVal = inflatedLayoutView.findViewById(R.id.rpmVal);
        AppCompatTextView rpmUnit = inflatedLayoutView.findViewById(R.id.rpmUnit);

        rpmBar.setMax(100);
        rpmUnit.setText("FUEL");

        // All three views open the same option dialog on a plain click, despite the handler's
        // name.
        rpmBar.setOnClickListener(v -> onLongPress());
        rpmUnit.setOnClickListener(v -> onLongPress());
        rpmVal.setOnClickListener(v -> onLongPress());
    }

    @Override
    public void loadView() {
        // Attaches the view, then starts listening; onResume does nothing if the widget is already
        // resumed.
        if (inflatedLayoutView != null && container != null) {
            ((ViewGroup) container).addView(inflatedLayoutView);
        }
        onResume();
    }

    @Override
    public void destroyView() {
        // Each teardown step has its own try block, so a failure in one still lets the later steps
        // run.
        try {
            if (fuelOptionDialog != null) {
                fuelOptionDialog.close();
                try {
                    // The dialog manager is told to close it as well; a failure there is swallowed
                    // so the field is still cleared.
                    modulesController.getDialogManager().closeDialog(fuelOptionDialog);
                } catch (Exception ignored) {
                }
                fuelOptionDialog = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (sendRPM != null && !sendRPM.isDone() && !sendRPM.isCancelled()) {
                // cancel(false) stops a queued task from starting but does not interrupt one that
                // is running, so its posted view changes may still arrive.
                sendRPM.cancel(false);
            }
        } catch (Exception ignored) {

        }
        // Cleared so that the next reading after a reload can schedule a new task.
        sendRPM = null;
        try {
            if (rpmBar != null) {
                rpmBar.setOnClickListener(null);
            }
        } catch (Exception ignored) {

        }
        try {
            if (rpmVal != null) {
                rpmVal.setOnClickListener(null);
            }
        } catch (Exception ignored) {

        }
        try {
            if (inflatedLayoutView != null) {
                // The unit label is not kept in a field, so it is looked up again to remove its
                // listener.
                final View rpmUnit = inflatedLayoutView.findViewById(R.id.rpmUnit);
                if (rpmUnit != null) {
                    rpmUnit.setOnClickListener(null);
                }
            }
        } catch (Exception ignored) {

        }
        try {
            if (rpmVal != null) {
                rpmVal.setText(null);
            }
        } catch (Exception ignored) {

        }
        try {
            if (rpmBar != null) {
                rpmBar.setProgress(0);
            }
        } catch (Exception ignored) {

        }
        // Restores the default gradient, with the darker accent at the start and the accent at the
        // center and end, which is the same as the middle band.
        try {
            if (rpmBar != null) {
                Resources.Theme theme = modulesController.getContext().getTheme();
                final TypedValue typedValue = new TypedValue();
                theme.resolveAttribute(R.attr.Accent, typedValue, true);
                final TypedValue typedValue_above = new TypedValue();
                theme.resolveAttribute(R.attr.AccentDarker, typedValue_above, true);
                rpmBar.getHighlightView().setColorGradientStart(typedValue_above.data);
                rpmBar.getHighlightView().setColorGradientCenter(typedValue.data);
                rpmBar.getHighlightView().setColorGradientEnd(typedValue.data);
            }
        } catch (Exception ignored) {

        }
        // Clearing these makes the next reading in a red or green band repaint, because both band
        // checks pass while the red-line flag is false.
        onRedLineOBD = false;
        onRedLineCalculated = false;

        try {
            // Removes the view from whichever parent currently holds it, not only from container.
            if (inflatedLayoutView != null && inflatedLayoutView.getParent() instanceof ViewGroup) {
                ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void removeView() {
        // Detaches the view and unregisters through onPause, but keeps the dialog, text and
        // colors, so loadView can show the widget again as it was.
        if (inflatedLayoutView != null) {
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }

        onPause();
    }

    @Override
    public void onPause() {
        // The isResumed guard makes repeated calls harmless and keeps each listener removal paired
        // with one registration.
        if (isResumed) {
            isResumed = false;
            modulesController.getObdServiceManager().removeFuelListener(this);
            modulesController.getLocationDMD().interfaceRemoveFuelRemaining(this);
        }
    }

    @Override
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
            // Registers for both sources every time; the preference checks inside the callbacks
            // decide which one actually updates the views.
            modulesController.getObdServiceManager().addFuelListener(this);
            modulesController.getLocationDMD().interfaceAddFuelRemaining(this);
        }
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_obd_fuel);
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes keyType) {

    }

    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    /**
     * Opens the reset/edit dialog only when use_wonderlinq is off and calculated_fuel_level is on;
     * in any other setting a click does nothing.
     */
    public void onLongPress() {
        if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq", false)) {
            if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("calculated_fuel_level", false)) {
                // The dialog work runs through the main thread handler, so this method can be
                // called from any thread.
                modulesController.getMainThreadHandler().post(() -> {
                    // An already open dialog is closed first, so repeated clicks never stack two
                    // dialogs.
                    if (fuelOptionDialog != null) {
                        fuelOptionDialog.close();
                        fuelOptionDialog = null;
                    }

                    dialogOutput fuelDialog = output -> {
                        if (fuelOptionDialog != null) {
                            fuelOptionDialog.close();
                            fuelOptionDialog = null;
                        }
                        // The choice is found by comparing the returned text with the button
                        // labels; Cancel or any other text only closes the dialog.
                        if (output.equals(modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_reset))) {
                            // Reset goes to the location module, the same one this widget
                            // registers with for notifyFuelRemaining; edit goes to the OBD module.
                            modulesController.getLocationDMD().FuelReset();
                        } else if (output.equals(modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_edit))) {
                            modulesController.getOBD().setFuelLevelEdit();
                        }
                    };

                    fuelOptionDialog = modulesController.getDialogManager().threeButtonDialog(
                            fuelDialog,
                            modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_title),
                            modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_message),
                            modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_reset),
                            modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_edit),
                            modulesController.getContext().getResources().getString(R.string.cancel),
                            AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_fuel),
                            true);
                });
            }
        }
    }

    @Override
    public void sendFuelLevel(final int obdFuelLevel) {
        // OBD source: the reading is dropped while paused or while the previous task from either
        // source is still pending.
        if (isResumed && (sendRPM == null || sendRPM.isDone())) {
            sendRPM = modulesController.runMultiThread(() -> {
                        // isResumed is checked again inside the task, since onPause may run
                        // between scheduling and execution.
                        if (isResumed && rpmVal != null && rpmBar != null) {
                            if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq", false)) {
                                // Acts only in OBD mode; with calculated_fuel_level on,
                                // notifyFuelRemaining drives the display instead, and
                                // use_wonderlinq on stops both.
                                if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("calculated_fuel_level", false)) {
                                    final String val = obdFuelLevel + "%";
                                    // Posts only when the shown text or progress differs, so
                                    // identical readings post nothing to the main thread.
                                    if (!rpmVal.getText().equals(val)) {
                                        modulesController.getMainThreadHandler().post(() -> rpmVal.setText(val));
                                    }

                                    if (rpmBar.getProgress() != obdFuelLevel) {
                                        modulesController.getMainThreadHandler().post(() -> rpmBar.setProgress(obdFuelLevel));
                                    }

                                    // Bands are 85 and above green, below 20 red, and 20 to 84
                                    // accent. For example, 90 paints green and sets both flags, so
                                    // another 90 posts nothing; 50 then restores the accent and
                                    // clears onRedLineOBD, so a later 90 repaints green.
                                    if (obdFuelLevel >= 85) {
                                        // Repaints unless green is already showing, which is when
                                        // both flags are true.
                                        if (!onRedLineOBD || !onGreenLineOBD) {
                                            onGreenLineOBD = true;
                                            // The theme attribute is resolved on the worker, and
                                            // only the resulting color int is captured by the
                                            // posted runnable.
                                            Resources.Theme theme = modulesController.getContext().getTheme();

                                            final TypedValue typedValue_above = new TypedValue();
                                            theme.resolveAttribute(R.attr.AccentDarker, typedValue_above, true);
                                            int val_accentDark = typedValue_above.data;

                                            modulesController.getMainThreadHandler().post(() -> {
                                                rpmBar.getHighlightView().setColorGradientStart(val_accentDark);
                                                rpmBar.getHighlightView().setColorGradientCenter(ContextCompat.getColor(modulesController.getContext(), R.color.accent_green));
                                                rpmBar.getHighlightView().setColorGradientEnd(ContextCompat.getColor(modulesController.getContext(), R.color.accent_green));
                                            });
                                            // onRedLineOBD marks any band color as showing, green
                                            // as well as red.
                                            onRedLineOBD = true;
                                        }
                                    } else if (obdFuelLevel < 20) {
                                        // Repaints unless red is already showing, which is when
                                        // the red-line flag is set and the green flag is clear.
                                        if (!onRedLineOBD || onGreenLineOBD) {
                                            onGreenLineOBD = false;
                                            modulesController.getMainThreadHandler().post(() -> {
                                                rpmBar.getHighlightView().setColorGradientStart(ContextCompat.getColor(modulesController.getContext(), R.color.accent_red_darker));
                                                rpmBar.getHighlightView().setColorGradientCenter(ContextCompat.getColor(modulesController.getContext(), R.color.accent_red));
                                                rpmBar.getHighlightView().setColorGradientEnd(ContextCompat.getColor(modulesController.getContext(), R.color.accent_red));
                                            });
                                            onRedLineOBD = true;
                                        }
                                    } else if (onRedLineOBD) {
                                        onRedLineOBD = false;

                                        Resources.Theme theme = modulesController.getContext().getTheme();

                                        final TypedValue typedValue = new TypedValue();
                                        theme.resolveAttribute(R.attr.Accent, typedValue, true);
                                        int val_accent = typedValue.data;

                                        final TypedValue typedValue_above = new TypedValue();
                                        theme.resolveAttribute(R.attr.AccentDarker, typedValue_above, true);
                                        int val_accentDark = typedValue_above.data;

                                        modulesController.getMainThreadHandler().post(() -> {
                                            rpmBar.getHighlightView().setColorGradientStart(val_accentDark);
                                            rpmBar.getHighlightView().setColorGradientCenter(val_accent);
                                            rpmBar.getHighlightView().setColorGradientEnd(val_accent);
                                        });
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void notifyFuelRemaining(final float fuelRemaining) {
        if (isResumed && (sendRPM == null || sendRPM.isDone())) {
            sendRPM = modulesController.runMultiThread(() -> {
                        if (isResumed && rpmVal != null && rpmBar != null) {
                            if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq", false)) {
                                // Calculated mode: the reported value is taken as meters and
                                // subtracted from the range stored in obd_mileage, a string
                                // preference that defaults to 300.
                                if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("calculated_fuel_level", false)) {
                                    int fuelMax = 0;
                                    String metric = "";
                                    int fuelMaxRemaining = 0;
                                    int convertedFuel = 0;
                                    int remainingPercent = 0;
                                    try {
                                        float fuelRemaingFinal = fuelRemaining;
                                        // Non-numeric text throws here and is caught, leaving
                                        // fuelMax and the range at 0 and the unit empty, so the
                                        // text shows "0" and the bar shows 0.
                                        fuelMax = Integer.parseInt(modulesController.getPreferencesHelper().getPreferencesProfile().getString("obd_mileage", "300"));
                                        // the reported value is in meters, converted to miles or kilometers
                                        if (modulesController.getPreferencesHelper().getUseMiles()) {
                                            // In kilometers, with a range of 300 and a value of
                                            // 45,500: 300 minus 45.5 is 254.5, ceil gives 255,
                                            // shown as "255Km". In miles, 45,500 m is about 28.27
                                            // mi, so 271.73 gives 272, shown as "272Mi".
                                            fuelMaxRemaining = (int) Math.ceil(fuelMax - (fuelRemaingFinal * 0.000621371192));
                                            metric = "Mi";
                                        } else {
                                            fuelMaxRemaining = (int) Math.ceil(fuelMax - (fuelRemaingFinal * 0.001));
                                            metric = "Km";
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    try {
                                        // Integer percent of the range, for example 255*100/300 =
                                        // 85; a range of 0 throws ArithmeticException, which is
                                        // caught and leaves 0.
                                        convertedFuel = ((fuelMaxRemaining * 100) / fuelMax);
                                    } catch (Exception ignored) {
                                    }

                                    // Clamped to 0 to 100 for the bar only. A value beyond the
                                    // range shows a negative distance in the text but 0 on the
                                    // bar, and a negative value would exceed 100 before clamping.
                                    if (convertedFuel > 100) {
                                        convertedFuel = 100;
                                    }
                                    remainingPercent = convertedFuel;

                                    if (remainingPercent < 0) {
                                        remainingPercent = 0;
                                    }
                                    
                                    final String val = fuelMaxRemaining + metric;
                                    if (!rpmVal.getText().equals(val)) {
                                        modulesController.getMainThreadHandler().post(() -> rpmVal.setText(val));
                                    }

                                    if (rpmBar.getProgress() != remainingPercent) {
                                        final int finalRemainingPercent = remainingPercent;
                                        modulesController.getMainThreadHandler().post(() -> rpmBar.setProgress(finalRemainingPercent));
                                    }

                                    // Same band logic as the OBD path, but green starts at 80, and
                                    // its gradient keeps the accent at the center with green only
                                    // at the end.
                                    if (remainingPercent >= 80) {
                                        if (!onRedLineCalculated || !onGreenLineCalculated) {
                                            onGreenLineCalculated = true;
                                            final TypedValue typedValue = new TypedValue();
                                            Resources.Theme theme = modulesController.getContext().getTheme();
                                            theme.resolveAttribute(R.attr.Accent, typedValue, true);
                                            int val_accent = typedValue.data;

                                            final TypedValue typedValue_above = new TypedValue();
                                            theme.resolveAttribute(R.attr.AccentDarker, typedValue_above, true);
                                            int val_accentDark = typedValue_above.data;

                                            modulesController.getMainThreadHandler().post(() -> {
                                                rpmBar.getHighlightView().setColorGradientStart(val_accentDark);
                                                rpmBar.getHighlightView().setColorGradientCenter(val_accent);
                                                rpmBar.getHighlightView().setColorGradientEnd(ContextCompat.getColor(modulesController.getContext(), R.color.accent_green));

                                            });
                                            onRedLineCalculated = true;


                                        }
                                    } else if (remainingPercent < 20) {
                                        // Red repaints unless it is already showing, which is when
                                        // the red-line flag is set and the green flag is clear.
                                        if (!onRedLineCalculated || onGreenLineCalculated) {
                                            onGreenLineCalculated = false;

                                            modulesController.getMainThreadHandler().post(() -> {
                                                rpmBar.getHighlightView().setColorGradientStart(ContextCompat.getColor(modulesController.getContext(), R.color.accent_red_darker));
                                                rpmBar.getHighlightView().setColorGradientCenter(ContextCompat.getColor(modulesController.getContext(), R.color.accent_red));
                                                rpmBar.getHighlightView().setColorGradientEnd(ContextCompat.getColor(modulesController.getContext(), R.color.accent_red));
                                            });
                                            onRedLineCalculated = true;
                                        }
                                    } else if (onRedLineCalculated) {
                                        onRedLineCalculated = false;
                                        final TypedValue typedValue = new TypedValue();
                                        Resources.Theme theme = modulesController.getContext().getTheme();
                                        theme.resolveAttribute(R.attr.Accent, typedValue, true);
                                        int val_accent = typedValue.data;

                                        final TypedValue typedValue_above = new TypedValue();
                                        theme.resolveAttribute(R.attr.AccentDarker, typedValue_above, true);
                                        int val_accentDark = typedValue_above.data;

                                        modulesController.getMainThreadHandler().post(() -> {
                                            rpmBar.getHighlightView().setColorGradientStart(val_accentDark);
                                            rpmBar.getHighlightView().setColorGradientCenter(val_accent);
                                            rpmBar.getHighlightView().setColorGradientEnd(val_accent);
                                        });
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }
}
