/*
 * Turns key codes from a controller or keyboard into named commands. It uses one shared instance,
 * so every screen sees the same mode flags. ProcessKey acts on the bottom menu directly, sends a
 * command string on the local "KEYDISPATCH" action, or returns false so normal handling gets the
 * key. ControllerFocusMode lets the arrow and enter keys pass through untouched, and
 * BlockBottomMenu turns left and right into broadcasts. Each flag's setter also tells the listener
 * to hide or show the bottom menu.
 */
package com.renvaren.dmd2launcher.Global.Classes.Controller;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Global.Classes.Utils;
import com.renvaren.dmd2launcher.Global.UIElements.BottomMenu.BottomMenuGenerator;

public class ControllerHelperInstance {
    /**
     * When true, ProcessKey returns false for left, right, up, down and enter, so the framework's
     * own focus navigation handles them.
     */
    public boolean ControllerFocusMode=false;
    private ControllerInterface InterfaceAction;
    public interface ControllerInterface{
        void SetBottomMenu(boolean show);
    }


    /**
     * Setting this field directly skips the SetBottomMenu callback that DisableBottomMenu makes.
     */
    public boolean BlockBottomMenu =false;

    /**
     * The guard trips only if the constructor runs while an instance already exists; getInstance
     * calls it only when the field is null.
     */
    private ControllerHelperInstance() {
        if (sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public void setListener(ControllerInterface listener){
        this.InterfaceAction=listener;
    }

    /**
     * With no listener set, only the flag changes.
     */
    public  void SetFocusMode(boolean status){
        this.ControllerFocusMode=status;

        if(status){
            //Disabled Bottom Menu
            if(InterfaceAction!=null){
                InterfaceAction.SetBottomMenu(false);
            }
        }else{
            //Enabled Bottom Menu
            if(InterfaceAction!=null){
                InterfaceAction.SetBottomMenu(true);
            }
        }

    }

    public  void DisableBottomMenu(boolean status){
        this.BlockBottomMenu =status;
        if(status){
            //Disabled Bottom Menu
            if(InterfaceAction!=null){
                InterfaceAction.SetBottomMenu(false);
            }
        }else{
            //Enabled Bottom Menu
            if(InterfaceAction!=null){
                InterfaceAction.SetBottomMenu(true);
            }
        }

    }



    /**
     * Returns true when the key is used here, false to pass it on. A null fragment tag becomes
     * "home", so getDisabledUpDown never calls equals on null.
     */
    public  boolean ProcessKey(int keyCode, String CurrFragRef, BottomMenuGenerator bottommenu, Context context) {
        if(CurrFragRef==null){
            CurrFragRef="home";
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MOVE_HOME:
                // When this app is already the default launcher, the home key goes to the system;
                // otherwise the bottom menu jumps to its home entry.
                if(Utils.isMyLauncherDefault(context)){
                    return false;
                }
                //Send Back Home Fragment
                bottommenu.GoTo("home");
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(ControllerFocusMode){
                    return false;
                }
                if(BlockBottomMenu){
                    SendIntent(context,"LEFT");
                }else{
                    bottommenu.AnimateToPrevious();
                }
                return true;

            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_Q:
                SendIntent(context, "ZOOMIN");
                return true;

            case KeyEvent.KEYCODE_ENTER:
                if(ControllerFocusMode){
                    return false;
                }
                SendIntent(context, "ENTER");
                return true;

            case KeyEvent.KEYCODE_ESCAPE:
                SendIntent(context, "ZOOMOUT");
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(ControllerFocusMode){
                    return false;
                }

                if(BlockBottomMenu){

                    SendIntent(context,"RIGHT");
                }else{
                    bottommenu.AnimateToNext();
                }

                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                if(ControllerFocusMode){
                    return false;
                }

                // On the settings and apps screens, up and down are not broadcast and go to the
                // screen's own views.
                if(getDisabledUpDown(CurrFragRef)) {
                    return false;
                }

                SendIntent(context, "UP");
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(ControllerFocusMode){
                    return false;
                }

                if(getDisabledUpDown(CurrFragRef)) {
                    return false;
                }

                SendIntent(context, "DOWN");
                return true;

            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
                SendIntent(context, "CENTERLONG");
                return true;

            // These keys are always used here, so the system back action never runs through this
            // path.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_C:
                SendIntent(context, "BACK");

                return true;


        }
        return false;

    }


    private boolean getDisabledUpDown(String CurrFragRef ){

        if((CurrFragRef.equals("settings"))){
            return true;
        }else if((CurrFragRef.equals("apps"))){
            return true;
        }

        return false;
    }



    /**
     * Receivers on "KEYDISPATCH", such as ControllerListener, read the value from the "command"
     * extra.
     */
    private void SendIntent(Context context,String value){
        Intent intent = new Intent("KEYDISPATCH");
        intent.putExtra("command", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }






    // Creating a static variable for the single instance
    private static volatile ControllerHelperInstance sSoleInstance;

    // Method for getting the single instance of this class
    public static ControllerHelperInstance getInstance()
    {
        // The volatile field lets the first check skip locking once the instance exists, and the
        // second check inside the lock stops two threads from both constructing one.
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (ControllerHelperInstance.class) {
                if (sSoleInstance == null) sSoleInstance = new ControllerHelperInstance();
            }
        }

        return sSoleInstance;
    }

    /**
     * The next getInstance builds a fresh object with default flags. A caller still holding this
     * object keeps its listener and BlockBottomMenu value.
     */
    public void DestroyControllerHelper(){
        sSoleInstance=null;
        ControllerFocusMode=false;
    }


}
