/*
 * Shows a title, message and one confirm button on top of a given container, and reports a
 * caller-chosen action string when the button is pressed. Show blocks the bottom menu through
 * ControllerHelperInstance, so left and right become broadcasts; Remove lifts the block. Resume
 * sets the block and button focus again when the screen comes back.
 */
package com.renvaren.dmd2launcher.Global.Dialogs;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;

public class DialogConfirmTextOnly {
    View InflatedView=null;
    private DialogConfirmInterface Return;
    TextView Title;
    TextView Message;
    ConstraintLayout Button;
    TextView ButtonText;

    public interface DialogConfirmInterface{
        void Action(String action);
    }
    public void setListener(DialogConfirmInterface _listener){
        this.Return=_listener;
    }


    public void Show(ViewGroup DestinationView, LayoutInflater LInflater, String title, String message, String buttontext, String ReturnAction){
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        // Inflating without attaching, then adding by hand, keeps InflatedView so Remove can take
        // out exactly this view.
        InflatedView = LInflater.inflate(R.layout.dialog_confirm_text_only, DestinationView, false);
        DestinationView.addView(InflatedView);
        Title=(TextView) InflatedView.findViewById(R.id.dialog_title);
        Message=(TextView) InflatedView.findViewById(R.id.dialog_message);
        Button=(ConstraintLayout) InflatedView.findViewById(R.id.center_button);
        ButtonText=(TextView) InflatedView.findViewById(R.id.button3);

        Title.setText(title);
        Message.setText(message);
        ButtonText.setText(buttontext);

        // Focus starts on the button, so a controller can press it at once.
        Button.requestFocus();
        Button.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Button);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Button);

            Handler handler = new Handler(Looper.getMainLooper());

            // The 150 ms delay lets the 100 ms press animation play before the caller reacts, for
            // example by removing the dialog.
            handler.postDelayed(() -> {
                Return.Action(ReturnAction);
            }, 150);
        });





    }

    /**
     * Must follow Show, because it removes the view stored there.
     */
    public void Remove(ViewGroup DestinationView){
        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        DestinationView.removeView(InflatedView);
    }

    public void Resume(){
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        Button.requestFocus();
    }


}
