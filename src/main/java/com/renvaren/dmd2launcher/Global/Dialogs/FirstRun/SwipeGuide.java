/*
 * Shows a first-run overlay that points to the side menu and waits until the user taps its button
 * or presses a mapped key. While it is visible, it blocks the bottom menu through the shared flag.
 * It also listens for broadcast commands, so certain keys trigger the same click. Closing plays a
 * fade-out, then stops the listener, clears the flag and removes the view.
 */
package com.renvaren.dmd2launcher.Global.Dialogs.FirstRun;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;

public class SwipeGuide {

    ConstraintLayout Button;
    ControllerListener controllerListener = null;

    public void Show(Context context, ViewGroup DestinationView, LayoutInflater LInflater){

        if(controllerListener==null){
            controllerListener = new ControllerListener();
            controllerListener.setListener(this::ReportKeyPress);
        }
        controllerListener.StartListener(context);
        // Setting the field directly, instead of calling DisableBottomMenu, does not hide or show
        // the bottom menu through the listener.
        ControllerHelperInstance.getInstance().BlockBottomMenu = true;

        View InflatedView = LInflater.inflate(R.layout.dialog_firstrun_swipe, DestinationView, false);
        DestinationView.addView(InflatedView);


        ConstraintLayout swipe_indicator=(ConstraintLayout) InflatedView.findViewById(R.id.left_menu_indicator2);
        Button =(ConstraintLayout) InflatedView.findViewById(R.id.left_button);
        ConstraintLayout first_run_swipe=(ConstraintLayout) InflatedView.findViewById(R.id.first_run_swipe);

        YoYo.with(Techniques.FadeIn).duration(500).repeat(0).delay(0).playOn(first_run_swipe);
        YoYo.with(Techniques.Pulse).duration(500).repeat(5).playOn(swipe_indicator);

        Button.setOnClickListener(v -> {

            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Button);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).delay(100).playOn(Button);

            Handler handler = new Handler(Looper.getMainLooper());

            // The fade-out starts 200 ms after the tap, waits a further 600 ms and runs for 500
            // ms, so it ends about 1100 ms after this point. Removing at 1110 ms waits until just
            // after the fade has finished.
            handler.postDelayed(() -> {

                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).delay(600).playOn(first_run_swipe);

                Handler handler2 = new Handler(Looper.getMainLooper());

                handler2.postDelayed(() -> {
                    controllerListener.StopListener(context);
                    ControllerHelperInstance.getInstance().BlockBottomMenu = false;
                    DestinationView.removeView(InflatedView);

                }, 1110);

            }, 200);

        });

    }


    /**
     * From ProcessKey these are enter, escape, A/Q and back/K/C; arrows and CENTERLONG are
     * ignored.
     */
    private void ReportKeyPress(String key){
        if(key!=null){
            if(key.equals("ENTER")||key.equals("ZOOMOUT")||key.equals("ZOOMIN")||key.equals("BACK")){
                Button.callOnClick();
            }
        }
    }
}
