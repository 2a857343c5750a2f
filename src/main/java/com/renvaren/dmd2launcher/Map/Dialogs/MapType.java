/*
 * Shows an in-place dialog for choosing between a standard and a topographic map style, driven by
 * touch or by "KEYDISPATCH" local broadcasts that carry a "command" extra. Show inflates the
 * layout into the given parent, highlights the style saved under "MAPTYPE", disables the bottom
 * menu and registers the broadcast receiver. Remove undoes those steps, so each Show should be
 * paired with a Remove. Taps and controller ENTER both lead to a click handler that waits 200 ms,
 * then saves the choice and reports "SET_REGULAR_MAP", "SET_TOPO_MAP" or "CANCEL" to the listener
 * given to setListener.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

public class MapType {

    /**
     * Receives the result string; the delayed click handlers call it directly, so setListener has
     * to run before the user can pick anything.
     */
    private MapTypeInterface Interface;
    public void setListener(MapTypeInterface listener)
    {
        Interface = listener;
    }

    ConstraintLayout cancel_button;
    ConstraintLayout regular_box;
    ConstraintLayout topo_box;

    View LayoutView = null;

    /**
     * Index of the highlighted button for controller input: 0 is cancel, 1 the regular map box, 2
     * the topo box. Show sets it from the saved preference and the receiver moves it.
     */
    int ControllerFocus = 0;
    BroadcastReceiver ControllerReceiver;

    /**
     * Re-enables the bottom menu, detaches the dialog view and unregisters the receiver; relies on
     * Show having set LayoutView and ControllerReceiver.
     */
    public void Remove(Context context,ViewGroup DestinationView)
    {
        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        // The view is only removed while it is laid out and still has a context.
        if(LayoutView.isLaidOut() && LayoutView.getContext()!=null) {
            DestinationView.removeView(LayoutView);
        }

        // A failed unregister is only logged at verbose level, so the method still returns
        // normally.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(ControllerReceiver);
        }catch (Exception e)
        {
            String a = e.toString();
            Log.v("DMD",a);
        }
    }


    /**
     * Routes a back press through the cancel button's own click listener, so it gets the same
     * animation and delayed CANCEL as a tap; does nothing until Show has looked the button up.
     */
    public void PressBack()
    {
        if(cancel_button!=null)
        {
            cancel_button.callOnClick();
        }
    }


    public void Show(final Activity activity,ViewGroup DestinationView, final LayoutInflater LInflater)
    {

        // Inflated with attachToRoot false so the parent supplies layout params, then added
        // explicitly on the next line.
        LayoutView = LInflater.inflate(R.layout.map_dialog_mapstyle, DestinationView, false);
        DestinationView.addView(LayoutView);


        cancel_button = LayoutView.findViewById(R.id.left_button);
        regular_box = LayoutView.findViewById(R.id.regular_box);
        topo_box = LayoutView.findViewById(R.id.topo_box);

        regular_box.setOnClickListener(view ->
        {
            // Shrinks then grows the box over 100 ms each; the 200 ms post delay below lets this
            // run before the choice is applied.
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(regular_box);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(regular_box);


            // Marks the tapped box green and resets the other two, so only one button shows as
            // selected.
            topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
            regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
            cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));

            Handler handler = new Handler(Looper.getMainLooper());
            // After 200 ms LeftButtonClick saves "STD" and tells the listener to show the regular
            // map.
            handler.postDelayed(this::LeftButtonClick, 200);
        });

        topo_box.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(topo_box);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(topo_box);

            topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
            regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
            cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));

            Handler handler = new Handler(Looper.getMainLooper());
            // Same pattern for the topo box; RightButtonClick saves "TOPO".
            handler.postDelayed(this::RightButtonClick, 200);
        });



        cancel_button.setOnClickListener(view ->
        {

            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(cancel_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(cancel_button);
            Handler handler = new Handler(Looper.getMainLooper());
            // Cancel posts CancelButtonClick, which reports "CANCEL" and leaves the saved map type
            // alone.
            handler.postDelayed(this::CancelButtonClick, 200);
        });



        //Disable Bottom Menu (Carpe) While open
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);


        // Any saved value other than "STD", such as "TOPO", highlights the topo box; with nothing
        // saved the default "STD" selects the regular box.
        String MapType = PreferencesInstance.getInstance().getPreferences(activity).getString("MAPTYPE", "STD");
        if (MapType.equals("STD")) {
            regular_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_fill_green));
            topo_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_dark));
            ControllerFocus = 1;
        } else {
            regular_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_dark));
            topo_box.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_fill_green));
            ControllerFocus = 2;
        }


        //CTRLER COMMANDS
        ControllerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras or without a "command" extra are ignored.
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        final Object command = extras.get("command");
                        if (command != null) {
                            String cmd = intent.getStringExtra("command");
                            // Clears whatever view holds system focus, so the green background
                            // alone shows the controller position.
                            final View v = activity.getCurrentFocus();

                            if (v != null) {
                                v.clearFocus();
                            }

                            boolean IsBack = false;
                            // "BACK" and "ZOOMOUT" are both treated as cancel.
                            if ((cmd != null) && ((cmd.equals("BACK"))||(cmd.equals("ZOOMOUT")))) {
                                IsBack = true;
                            }

                            // In portrait the buttons form a vertical chain regular (1), topo (2),
                            // cancel (0). UP moves 0 to 2 and 2 to 1; DOWN moves 1 to 2 and 2 to
                            // 0. UP at 1 and DOWN at 0 change nothing.
                            if (MainActivity.PortraitMode) {
                                if (cmd!=null && cmd.equals("UP")) {
                                    if(ControllerFocus==0){
                                        ControllerFocus=2;
                                        regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                        topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
                                        cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
                                    }else if(ControllerFocus==2){
                                        ControllerFocus=1;
                                        topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                        regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
                                        cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
                                    }
                                } else if (cmd!=null && cmd.equals("DOWN")) {
                                    if(ControllerFocus==1){
                                        ControllerFocus=2;
                                        regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                        topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
                                        cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
                                    }else if(ControllerFocus==2){
                                        ControllerFocus=0;
                                        topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                        regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                        cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
                                    }
                                } else if (cmd!=null && cmd.equals("ENTER")) {
                                    // ENTER clicks the highlighted button; for either map box
                                    // focus is reset to 0 before the click, so a further ENTER
                                    // targets cancel.
                                    if (ControllerFocus==0) cancel_button.callOnClick();
                                    else if(ControllerFocus==1)
                                    {
                                        ControllerFocus=0;
                                        regular_box.callOnClick();
                                    }else if(ControllerFocus==2) {
                                        ControllerFocus=0;
                                        topo_box.callOnClick();
                                    }
                                }else if(IsBack){
                                    CancelButtonClick();
                                }
                            }else{

                                // Outside portrait mode LEFT and RIGHT select regular or topo
                                // directly, while UP always jumps to regular and DOWN always to
                                // cancel.
                                if (cmd!=null && cmd.equals("UP")) {
                                    ControllerFocus=1;
                                    topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                    regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
                                    cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
                                } else if (cmd!=null && cmd.equals("DOWN")) {
                                    ControllerFocus=0;
                                    topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                    regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                    cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
                                } else if (cmd!=null && cmd.equals("LEFT")) {
                                    ControllerFocus=1;
                                    regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
                                    topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                    cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
                                } else if (cmd!=null && cmd.equals("RIGHT")) {
                                    ControllerFocus=2;
                                    regular_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_dark));
                                    topo_box.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_fill_green));
                                    cancel_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
                                } else if (cmd!=null && cmd.equals("ENTER")) {
                                    if(ControllerFocus==0) cancel_button.callOnClick();
                                    else if(ControllerFocus==1)
                                    {
                                        ControllerFocus=0;
                                        regular_box.callOnClick();
                                    }else if(ControllerFocus==2) {
                                        ControllerFocus=0;
                                        topo_box.callOnClick();
                                    }
                                }else if(IsBack){
                                    CancelButtonClick();
                                }
                            }
                        }
                    }
                }
            }
        };

        // Only local broadcasts with action "KEYDISPATCH" reach the receiver; a registration
        // failure is just logged.
        IntentFilter filter2 = new IntentFilter("KEYDISPATCH");
        try {
            LocalBroadcastManager.getInstance(activity).registerReceiver(ControllerReceiver, filter2);
        }catch (Exception e)
        {
            String a = e.toString();
            Log.v("DMD",a);
        }


    }

    /**
     * Saves "STD" through the shared editor, then asks the listener to show the regular map.
     */
    private void LeftButtonClick()
    {
        PreferencesInstance.getInstance().editor.putString("MAPTYPE", "STD");
        PreferencesInstance.getInstance().editor.apply();
        Interface.SetMapType("SET_REGULAR_MAP");
    }

    /**
     * Saves "TOPO", then asks the listener to show the topographic map.
     */
    private void RightButtonClick()
    {
        PreferencesInstance.getInstance().editor.putString("MAPTYPE", "TOPO");
        PreferencesInstance.getInstance().editor.apply();
        Interface.SetMapType("SET_TOPO_MAP");
    }

    /**
     * Reports cancel without touching the saved map type.
     */
    private void CancelButtonClick()
    {
        Interface.SetMapType("CANCEL");
    }


    /**
     * Callback receiving one of "SET_REGULAR_MAP", "SET_TOPO_MAP" or "CANCEL".
     */
    public interface MapTypeInterface {
        void SetMapType(String SelectedMapString);
    }

}
