/*
 * Overlay dialog for editing the odometer. Show inflates it into a given parent, fills the text
 * field from FusedLocationService.odometer (converted to miles when the mph preference is set),
 * and starts a ControllerListener whose key names drive ReportKeyPress. Keys step the value or
 * move the highlight between the left button, which only reports "DONE", and the right button,
 * which saves first; actionsave tracks which one ENTER triggers. Saving converts back to
 * kilometres when needed and sets static fields on FusedLocationService. Remove stops the listener
 * and detaches the view.
 */
package com.renvaren.dmd2launcher.Speedo.Dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;

public class SpeedViewOdoInput {
    /**
     * Receives "DONE" when the dialog ends; it must be set through setListener before any button
     * or key can finish the dialog, because it is used without a null check.
     */
    private OdoInputInterface action;
    ConstraintLayout left_button;
    ConstraintLayout right_button;
    TextInputEditText textInput;
    /**
     * Working value kept in the same unit as FusedLocationService.odometer; it is converted to
     * miles only when written into the field.
     */
    double InitialOdo = 0;
    boolean usemiles = false;
    ControllerListener controllerListener;
    /**
     * false means ENTER acts like the left button (leave without saving), true means it acts like
     * the right button (save).
     */
    boolean actionsave = false;
    Drawable GreenButton = null;
    Drawable EmptyButton = null;
    View InflatedView = null;


    public SpeedViewOdoInput()
    {

    }

    public void setListener(OdoInputInterface listener)
    {
        action = listener;
    }

    public void Show(final Context context, final ViewGroup DestinationView, LayoutInflater LInflater)
    {
        // Inflated without attaching and then added explicitly, so InflatedView is the dialog's
        // own root, which Remove later detaches.
        InflatedView = LInflater.inflate(R.layout.speedometer_dialog_odoinput, DestinationView, false);
        DestinationView.addView(InflatedView);

        GreenButton = AppCompatResources.getDrawable(context,R.drawable.button_box_fill_green);
        EmptyButton = AppCompatResources.getDrawable(context,R.drawable.button_box);
        textInput = InflatedView.findViewById(R.id.textInput);
        left_button = InflatedView.findViewById(R.id.left_button);
        right_button = InflatedView.findViewById(R.id.right_button);

        left_button.setVisibility(View.VISIBLE);
        if(left_button != null)
        {
            left_button.requestFocus();
            // The action is delayed 150 ms so the 100 ms zoom animation can play before the
            // listener stops and the dialog closes.
            left_button.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(left_button);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    controllerListener.StopListener(context);
                    ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                    LeftButtonClick();
                }, 150);
            });
        }
        if(right_button != null)
        {
            right_button.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(right_button);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(right_button);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    controllerListener.StopListener(context);
                    ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                    RightButtonClick();
                }, 150);
            });
        }

        // The bottom menu stays disabled while the dialog is up; both button clicks and Remove
        // enable it again.
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        controllerListener = new ControllerListener();
        controllerListener.setListener(this::ReportKeyPress);
        controllerListener.StartListener(context);


        // Example with miles on: an odometer of 100.0 shows as "62.1" (100 × 0.621371192 =
        // 62.137…). Locale.US keeps a dot as the decimal separator, so Double.parseDouble can read
        // the text back.
        InitialOdo = FusedLocationService.odometer;
        SharedPreferences prefs = PreferencesInstance.getInstance().getPreferences(context);
        usemiles = prefs.getBoolean("mph", false);

        String StringInitialOdo = "";

        if (usemiles) {
            StringInitialOdo = String.format(Locale.US,"%.1f",FusedLocationService.odometer * 0.621371192);
        } else {
            StringInitialOdo = String.format(Locale.US,"%.1f",FusedLocationService.odometer);
        }

        if(textInput != null)
        {
            textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            textInput.setText(StringInitialOdo);
        }
        // With isCarpeOn, the right button starts highlighted and focused and actionsave is true,
        // so ENTER saves by default; otherwise the left button keeps focus and actionsave stays
        // false.
        if (MainActivity.isCarpeOn)
        {
            if(right_button != null)
            {
                right_button.setBackground(GreenButton);
                left_button.setBackground(EmptyButton);
                actionsave = true;
                right_button.requestFocus();
            }
        }
    }

    public void Remove(Context context,ViewGroup DestinationView)
    {
        controllerListener.StopListener(context);
        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        DestinationView.removeView(InflatedView);
    }

    /**
     * UP/DOWN change InitialOdo by 1 and ZOOMIN/ZOOMOUT by 100 in its own unit, so with miles
     * shown one UP raises the display by about 0.6. DOWN and ZOOMOUT clamp at 0; for example 50
     * minus 100 gives 0.
     */
    private void ReportKeyPress(String key) {
        if (key != null && key.equals("UP")) {
            InitialOdo = InitialOdo + 1;
            String StringInitialOdo = "";
            if (usemiles) {
                StringInitialOdo = String.format(Locale.US,"%.1f",InitialOdo * 0.621371192);
            } else {
                StringInitialOdo = String.format(Locale.US,"%.1f",InitialOdo);
            }
            textInput.setText(StringInitialOdo);

        } else if (key != null && key.equals("DOWN")) {
            InitialOdo = InitialOdo - 1;
            if (InitialOdo < 0) {
                InitialOdo = 0;
            }
            String StringInitialOdo = "";
            if (usemiles) {
                StringInitialOdo = String.format(Locale.US,"%.1f",InitialOdo * 0.621371192);
            } else {
                StringInitialOdo = String.format(Locale.US,"%.1f",InitialOdo);
            }
            textInput.setText(StringInitialOdo);
        } else if (key != null && key.equals("LEFT")) {
            left_button.setBackground(GreenButton);
            right_button.setBackground(EmptyButton);
            actionsave = false;
            left_button.requestFocus();
        } else if (key != null && key.equals("RIGHT")) {
            right_button.setBackground(GreenButton);
            left_button.setBackground(EmptyButton);
            actionsave = true;
            right_button.requestFocus();
        } else if (key != null && key.equals("ENTER")) {
            if (actionsave == false) {
                LeftButtonClick();
            } else {
                RightButtonClick();
            }
        } else if (key != null && key.equals("CENTERLONG")) {
            // Only the field is reset; InitialOdo keeps its value, so a later UP or DOWN rewrites
            // the field starting from that earlier value.
            textInput.setText("0.0");
        } else if (key != null && key.equals("ZOOMIN")) {
            InitialOdo = InitialOdo + 100;
            String StringInitialOdo = "";
            if (usemiles) {
                StringInitialOdo = String.format(Locale.US,"%.1f",InitialOdo * 0.621371192);
            } else {
                StringInitialOdo = String.format(Locale.US,"%.1f",InitialOdo);
            }
            textInput.setText(StringInitialOdo);
        } else if (key != null && key.equals("ZOOMOUT")) {
            InitialOdo = InitialOdo - 100;
            if (InitialOdo < 0) {
                InitialOdo = 0;
            }
            String StringInitialOdo = "";
            if (usemiles) {
                StringInitialOdo = String.format(Locale.US,"%.1f",InitialOdo * 0.621371192);
            } else {
                StringInitialOdo = String.format(Locale.US,"%.1f",InitialOdo);
            }
            textInput.setText(StringInitialOdo);
        }
        else if (key != null && key.equals("BACK")) {
            // Leaves without saving, like the left button, but this path does not stop the
            // listener or enable the bottom menu itself.
            action.Action("DONE");
        }
    }


    private void LeftButtonClick() {
        action.Action("DONE");
    }

    /**
     * Only sets the static new_odometer and raises editOdo. Example with miles: "62.1" becomes
     * 62.1 × 1.609344 ≈ 99.94 km. An empty field or text that cannot be parsed is not saved (a
     * parse error is logged), and "DONE" is reported in every case.
     */
    private void RightButtonClick() {
        String FinalTextInput = textInput.getEditableText().toString();
        if (FinalTextInput.equals("") == false) {
            try {
                double new_odometer = Double.parseDouble(FinalTextInput);
                if (usemiles) {
                    new_odometer = new_odometer * 1.609344;
                    FusedLocationService.new_odometer = new_odometer;
                } else {
                    FusedLocationService.new_odometer = new_odometer;
                }
                FusedLocationService.editOdo = true;
            } catch (Exception e) {
                Log.v("DMD2", e.toString());
            }
        }
        action.Action("DONE");
    }
    /**
     * Callback to the dialog's owner; "DONE" is the only value sent here.
     */
    public interface OdoInputInterface{
        void Action(String action);
    }
}
