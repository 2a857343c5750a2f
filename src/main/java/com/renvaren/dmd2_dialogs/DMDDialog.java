/*
 * Wraps one dialog view and keeps its lifecycle in step with a DialogManager queue and controller
 * input. show displays the view and registers the controller listener. close tears both down,
 * drops the view and asks the manager to dequeue it. The other methods forward to the view only
 * while it is still attached.
 */
package com.renvaren.dmd2_dialogs;

import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.ControllerManager;

public class DMDDialog {
    private boolean shown = false;
    /**
     * Read by DialogManager.closeDialog so that it does not call close a second time.
     */
    private boolean closed = false;

    private final DialogManager dialogManager;
    private final ControllerListener controllerListener;
    private dialogInput input;
    public dialogInput getInput() {
        return input;
    }

    public DMDDialog(DialogManager dialogManager, ControllerListener controllerListener, dialogInput input) {
        this.dialogManager=dialogManager;
        this.controllerListener=controllerListener;
        this.input=input;
    }

    public boolean getIsClosed(){
        return closed;
    }

    public void show(){
        // Guards against showing again and registering the listener twice when the manager
        // re-shows the same head dialog.
        if (!shown) {
            if (input != null) {
                getInput().show();
                shown = true;
            }

            if (controllerListener!=null){
                dialogManager.getControllerManager().addListener(controllerListener);
            }
        }
    }

    public void close(){
        if (input != null) {
            if (shown) {
                getInput().closeDialog();
                shown = false;
            }
        }

        if (controllerListener!=null) {
            dialogManager.getControllerManager().removeListener(controllerListener);
        }
        // Cleared so that every forwarding method below does nothing after close.
        input=null;
        // Must be set before closeDialog runs, so the manager sees the dialog as closed and only
        // removes it instead of calling close again.
        closed=true;

        dialogManager.closeDialog(this);

    }

    public void setMessage(String message){
        if (input != null && message!=null) {
            getInput().setMessage(message);
        }
    }

    public void hideButton(){
        if (input != null) {
            getInput().hideButtons();
        }
    }
    public void showButton(){
        if (input != null) {
            getInput().showButtons();
        }
    }

    public void setProgress(int progress){
        if (input != null) {
            getInput().setProgress(progress);
        }
    }

    public void sendControllerData(ControllerManager.controllerKeys key){
        if (input != null) {
            getInput().controllerAction(key);
        }
    }
}
