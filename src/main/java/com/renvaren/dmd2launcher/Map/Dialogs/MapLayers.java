/*
 * Shows the map layers dialog, which currently holds a single hill-shading switch and a cancel
 * button, and drives it by touch or by controller commands. Show inflates the dialog, hides the
 * bottom menu, loads the switch state from preferences, and registers a local broadcast receiver
 * for "KEYDISPATCH" key commands. Every change of the switch is written straight to the
 * "HILLSHADING" preference. Cancelling reports the switch state to the listener set through
 * setListener. Remove restores the bottom menu, detaches the view and unregisters the receiver, so
 * it should follow Show.
 */
package com.renvaren.dmd2launcher.Map.Dialogs;

import android.app.Activity;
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

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

public class MapLayers {
    /**
     * Null until Show runs; Remove reads it without a null check, so Show has to come first.
     */
    View LayoutView = null;
    private MapLayersInterface Interface;
    ConstraintLayout cancel_button;


    SwitchCompat hill_shading_switch;

    ConstraintLayout hillshading_info_box;
    ConstraintLayout hillshading_box;

    BroadcastReceiver ControllerReceiver;
    /**
     * Controller focus: 0 means the cancel button, 1 means the hill-shading row; ENTER acts on
     * whichever is set.
     */
    int ControllerFocus = 0;

    public void setListener(MapLayersInterface listener) {
        Interface = listener;
    }

    public void Remove(Context context, ViewGroup DestinationView)
    {
        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        // The view is removed only when it has been laid out and still has a context; otherwise
        // only the menu and receiver cleanup happen.
        if(LayoutView.isLaidOut())
        {
            if (LayoutView.getContext()!=null)
            {
                DestinationView.removeView(LayoutView);
            }
        }
        try {
            // Unregistering can fail, for example when registration in Show did not succeed; the
            // exception is logged so cleanup still finishes.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(ControllerReceiver);
        }
        catch (Exception e)
        {
            Log.v("DMD",e.toString());
        }
    }

    /**
     * Simulates a tap, so a back press plays the same press animation and reports the layers after
     * 200 ms.
     */
    public void PressBack()
    {
        if (cancel_button!=null)
        {
            cancel_button.callOnClick();
        }
    }

    public void Show(Activity activity, ViewGroup DestinationView, LayoutInflater LInflater)
    {
        LayoutView = LInflater.inflate(R.layout.map_dialog_maplayers, DestinationView, false);
        DestinationView.addView(LayoutView);
        cancel_button =  LayoutView.findViewById(R.id.left_button);
        cancel_button.setOnClickListener(v -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(cancel_button);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(cancel_button);

            // The callback runs 200 ms later, after the 100 ms zoom out and the delayed 100 ms
            // zoom in have finished.
            new Handler(Looper.getMainLooper()).postDelayed(this::CancelButtonClick,200);
        });

        hill_shading_switch = LayoutView.findViewById(R.id.hill_shading_switch);
        // Attached before the stored value is applied below, so if setChecked changes the switch,
        // this listener runs and writes that value back to preferences.
        hill_shading_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferencesInstance.getInstance().getEditor(activity).putBoolean("HILLSHADING", isChecked);
            PreferencesInstance.getInstance().getEditor(activity).apply();
        });

        hillshading_info_box = LayoutView.findViewById(R.id.hillshading_info_box);
        hillshading_box = LayoutView.findViewById(R.id.hillshading_box);

        ControllerHelperInstance.getInstance().DisableBottomMenu(true);

        // A missing preference counts as false, so hill shading starts switched off.
        boolean hillShading = PreferencesInstance.getInstance().getPreferences(activity).getBoolean("HILLSHADING", false);
        hill_shading_switch.setChecked(hillShading);

        ControllerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    Bundle data = intent.getExtras();
                    // Broadcasts without a "command" extra are ignored; the activity's current
                    // focus is cleared so the highlighted backgrounds are the only visible focus.
                    if (data != null && data.get("command") != null) {
                        String command = intent.getStringExtra("command");
                        View currentFocus = activity.getCurrentFocus();
                        if (currentFocus != null) {
                            currentFocus.clearFocus();
                        }

                        // UP highlights both hill-shading boxes and resets the cancel button; DOWN
                        // does the opposite, setting the cancel button to its filled style.
                        if (command != null && command.equals("UP")) {
                            ControllerFocus = 1;
                            hillshading_info_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_focus));
                            hillshading_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_focus));
                            cancel_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));

                        }
                        else if (command != null && command.equals("DOWN")) {
                            ControllerFocus = 0;
                            hillshading_info_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_dark));
                            hillshading_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_dark));
                            cancel_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_fill_green));
                        }
                        else if (command != null && command.equals("ENTER")) {
                            if(ControllerFocus==0)
                            {
                                cancel_button.callOnClick();
                            }
                            else if(ControllerFocus==1)
                            {
                                // On the hill-shading row ENTER toggles the switch, which through
                                // its listener also saves the new value.
                                hill_shading_switch.setChecked(!hill_shading_switch.isChecked());
                            }


                        }
                        else if (command!=null && (command.equals("BACK")||command.equals("ZOOMOUT")))
                        {
                            // BACK and ZOOMOUT report the layers at once, without the button
                            // animation or the 200 ms delay.
                            CancelButtonClick();
                        }


                    }
                }
            }
        };

        // Only commands sent through LocalBroadcastManager with this action reach the receiver; a
        // registration failure is logged and leaves the dialog usable by touch.
        IntentFilter i = new IntentFilter("KEYDISPATCH");
        try {
            LocalBroadcastManager.getInstance(activity).registerReceiver(ControllerReceiver,i);
        }
        catch (Exception e)
        {
            Log.v("DMD",e.toString());
        }

        // When MainActivity.isCarpeOn is set, focus starts on the hill-shading row instead of the
        // cancel button.
        if(MainActivity.isCarpeOn)
        {
            ControllerFocus = 1;
            hillshading_info_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_focus));
            hillshading_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_focus));
            cancel_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
        }
    }

    private void CancelButtonClick() {
        // Reports only the hill-shading layer, under the same "HILLSHADING" key used for the
        // preference, along with the switch's current state.
        Interface.SetLayers("HILLSHADING",hill_shading_switch.isChecked());
    }


    /**
     * Implemented by the owner of the dialog to receive a layer name and whether it is enabled.
     */
    public interface MapLayersInterface {
        void SetLayers(String Layer,boolean enable);
    }
}
