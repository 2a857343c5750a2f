/*
 * Keeps a queue of dialogs in which only the first entry is on screen, and routes controller key
 * presses to that entry. Each factory method builds a view through its type's create call, wraps
 * it with a dialog-priority ControllerListener that is given this manager as its key target, and
 * appends it. The first dialog added to an empty queue is shown at once. Closing a dialog, whether
 * through its own close or a back or long left/right press, removes it and shows the next queued
 * one.
 */
package com.renvaren.dmd2_dialogs;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutputLogin;
import com.renvaren.dmd2_dialogs.types.coordinateInsert;
import com.renvaren.dmd2_dialogs.types.dual_button;
import com.renvaren.dmd2_dialogs.types.input_two_button;
import com.renvaren.dmd2_dialogs.types.login;
import com.renvaren.dmd2_dialogs.types.progress_one_button;
import com.renvaren.dmd2_dialogs.types.single_button;
import com.renvaren.dmd2_dialogs.types.triple_button;
import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2_utils.ControllerManager;

import java.util.ArrayList;
import java.util.List;

public class DialogManager implements KeyPressInterface{
    /**
     * Created lazily on the first addDialog. Index 0 is the dialog on screen, and later entries
     * wait in insertion order.
     */
    private List<DMDDialog> dialogsList;


    private final LayoutInflater inflater;
    private final ConstraintLayout viewToAttach;
    private final ControllerManager controllerManager;

    public ControllerManager getControllerManager() {
        return controllerManager;
    }

    public DialogManager(LayoutInflater inflater, ConstraintLayout viewToAttach, ControllerManager controllerManager){
        this.inflater=inflater;
        this.viewToAttach=viewToAttach;
        this.controllerManager=controllerManager;
    }

    /**
     * Adding the same dialog twice is ignored. Only the add that makes the queue one entry long
     * shows anything, so a dialog added while another is visible waits until the head is closed.
     */
    private void addDialog(DMDDialog dialogInput){
        if (dialogsList==null){
            dialogsList=new ArrayList<>();
        }
        if (!dialogsList.contains(dialogInput)){
            dialogsList.add(dialogInput);
            if (dialogsList.size()==1){
                showIfNotEmpty();
            }
        }
    }

    /**
     * Works for the head or a waiting dialog. A dialog that is still open is closed first. Its
     * close calls back here with getIsClosed true, so that inner call only removes it and shows
     * the next head, and the outer remove then finds nothing. Nothing happens on a null or empty
     * queue or a null dialog.
     */
    public void closeDialog(DMDDialog dmdDialog){
        if (dialogsList!=null && !dialogsList.isEmpty()){
            if (dmdDialog!=null){
                if (!dmdDialog.getIsClosed()) {
                    dmdDialog.close();
                }
                dialogsList.remove(dmdDialog);
                showIfNotEmpty();
            }
        }
    }

    /** The head of the queue, the dialog on screen, or null when none is queued. */
    DMDDialog getShownDialog(){
        return dialogsList==null || dialogsList.isEmpty() ? null : dialogsList.get(0);
    }

    /**
     * Called after every add and removal. Repeated calls are harmless because DMDDialog.show does
     * nothing once the dialog is shown.
     */
    private void showIfNotEmpty(){
        if (dialogsList!=null && !dialogsList.isEmpty()) {
            dialogsList.get(0).show();
        }
    }

    private void SendControllerData(ControllerManager.controllerKeys key){
        if (dialogsList!=null && !dialogsList.isEmpty()) {
            // These three keys dismiss the head dialog, and its close removes it from the queue
            // and shows the next one. Every other key is forwarded to the head's view.
            if (key== ControllerManager.controllerKeys.back|| key== ControllerManager.controllerKeys.left_long|| key== ControllerManager.controllerKeys.right_long){
                dialogsList.get(0).close();
                return;
            }
            dialogsList.get(0).sendControllerData(key);
        }
    }

    public DMDDialog oneButtonDialog(dialogOutput dialogOutput, String title, String message, String button1, Drawable drawable, boolean allowOnBackDismiss) {
        dialogInput dialogInput;
        dialogInput = single_button.create(inflater, dialogOutput, viewToAttach, title, message, button1, drawable, allowOnBackDismiss);

        // Every factory below builds its listener with these same settings, and this manager is
        // passed as its key target.
        ControllerListener controllerListenerFramework = new ControllerListener(ControllerListener.priority.dialog, this, false, false, false, false,350, 350, 350);

        DMDDialog dmdDialog = new DMDDialog(this, controllerListenerFramework, dialogInput);
        // The returned dialog is not yet visible if another dialog is already at the head of the
        // queue.
        addDialog(dmdDialog);

        return dmdDialog;
    }

    public DMDDialog twoButtonDialog(dialogOutput dialogOutput, String title, String message, String button1, String button2, Drawable drawable, boolean allowOnBackDismiss) {
        dialogInput dialogInput;
        dialogInput = dual_button.create(inflater, dialogOutput, viewToAttach, title, message, button1, button2, drawable, allowOnBackDismiss);

        ControllerListener controllerListenerFramework = new ControllerListener(ControllerListener.priority.dialog, this, false, false, false, false,350, 350, 350);

        DMDDialog dmdDialog = new DMDDialog(this, controllerListenerFramework, dialogInput);
        addDialog(dmdDialog);

        return dmdDialog;
    }

    public DMDDialog threeButtonDialog(dialogOutput dialogOutput, String title, String message, String button1, String button2, String button3, Drawable drawable, boolean allowOnBackDismiss) {
        dialogInput dialogInput;
        // Unlike the one- and two-button variants, this view factory also receives whether a
        // controller is currently present.
        dialogInput = triple_button.create(inflater, dialogOutput, viewToAttach, title, message, button1, button2, button3, drawable, allowOnBackDismiss, controllerManager.isControllerPresent());

        ControllerListener controllerListenerFramework = new ControllerListener(ControllerListener.priority.dialog, this, false, false, false, false,350, 350, 350);

        DMDDialog dmdDialog = new DMDDialog(this, controllerListenerFramework, dialogInput);
        addDialog(dmdDialog);

        return dmdDialog;
    }

    public DMDDialog progressOneButtonDialog(dialogOutput dialogOutput, String title, String message, String button1,  Drawable drawable, boolean allowOnBackDismiss) {
        dialogInput dialogInput;
        dialogInput = progress_one_button.create(inflater, dialogOutput, viewToAttach, title, message, button1, drawable, allowOnBackDismiss, controllerManager.isControllerPresent());

        ControllerListener controllerListenerFramework = new ControllerListener(ControllerListener.priority.dialog, this, false, false, false, false,350, 350, 350);

        DMDDialog dmdDialog = new DMDDialog(this, controllerListenerFramework, dialogInput);
        addDialog(dmdDialog);

        return dmdDialog;
    }

    public DMDDialog inputTwoButtonDialog(dialogOutput dialogOutput, String title,
                                          String message, String button1, String button2,
                                          String hintEditText, Drawable drawable, boolean allowOnBackDismiss,
                                          boolean isTextAcceptedRegex, boolean candidatePoints) {

        dialogInput dialogInput;
        // isTextAcceptedRegex and candidatePoints go straight to the view factory along with
        // controller presence.
        dialogInput = input_two_button.create(inflater, dialogOutput, viewToAttach, title, message,
                button1, button2, hintEditText, drawable, allowOnBackDismiss, isTextAcceptedRegex,
                controllerManager.isControllerPresent(), candidatePoints);

        ControllerListener controllerListenerFramework = new ControllerListener(ControllerListener.priority.dialog, this, false, false, false, false,350, 350, 350);

        DMDDialog dmdDialog = new DMDDialog(this, controllerListenerFramework, dialogInput);
        addDialog(dmdDialog);

        return dmdDialog;
    }

    public DMDDialog coordinateInsertDialog(dialogOutput dialogOutput, String title, String message,
                                                String positiveButtonName, String negativeButtonName) {

        dialogInput dialogInput;
        // No drawable or back-dismiss flag is passed for this type, only the two button names.
        dialogInput = coordinateInsert.create(inflater, dialogOutput, viewToAttach, title, message, positiveButtonName, negativeButtonName);

        ControllerListener controllerListenerFramework=new ControllerListener(ControllerListener.priority.dialog,this,false,false,false,false,350,350,350);

        DMDDialog dmdDialog=new DMDDialog(this,controllerListenerFramework,dialogInput);
        addDialog(dmdDialog);

        return dmdDialog;
    }

    public DMDDialog loginDialog(dialogOutputLogin dialogOutput, String title, String message, String button1, String button2, Drawable drawable, boolean allowOnBackDismiss) {

        dialogInput dialogInput;
        // Takes a dialogOutputLogin rather than a dialogOutput as the result callback.
        dialogInput = login.create(inflater, dialogOutput, viewToAttach, title, message, button1, button2, drawable, allowOnBackDismiss);

        ControllerListener controllerListenerFramework=new ControllerListener(ControllerListener.priority.dialog,this,false,false,false,false,350,350,350);

        DMDDialog dmdDialog=new DMDDialog(this,controllerListenerFramework,dialogInput);
        addDialog(dmdDialog);

        return dmdDialog;
    }

    @Override
    public void onKeyPress(ControllerManager.controllerKeys key) {
        // The key goes to the queue head, whichever dialog is showing; nothing happens when the
        // queue is empty.
        SendControllerData(key);
    }

    @Override
    public void onJoystick(String key) {

    }
}
