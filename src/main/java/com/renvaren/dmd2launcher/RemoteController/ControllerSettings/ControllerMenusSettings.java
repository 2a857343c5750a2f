/*
 * Lets the user bind remote-controller keys to six menu actions (up, down, left, right, confirm,
 * cancel), each stored as an int key code in the preferences helper, where 0 means unbound and is
 * shown as "Not Set". getView inflates the layout once, shows each current binding, and wires each
 * row so a tap records which slot (1 to 6) is being edited in waitingOnKeyCode, sets waitingOnKey
 * and opens a waiting dialog. A later setKey call saves the key code to that slot, closes the
 * dialog and clears any other slot already holding the same code, so no two menu actions share a
 * key. The dialog's disable button instead stores 0 for the slot. removeView detaches and drops
 * the view so the next getView rebuilds it from the saved preferences.
 */
package com.renvaren.dmd2launcher.RemoteController.ControllerSettings;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RemoteController.RemoteControllerManager;
import com.renvaren.dmd2launcher.Utils.Animate;

public class ControllerMenusSettings extends ControllerSettings {

    /**
     * Source of the inflater, preferences helper, main-thread handler, dialog manager and context
     * used by every method here.
     */
    private final ModulesController modulesController;
    /**
     * Used both as the parent for inflation and as the container removeView detaches from.
     */
    private final ViewGroup toAttachView;
    /**
     * Cached layout; null before the first getView and after removeView, which is what makes
     * getView inflate again.
     */
    private View inflatedView;
    /**
     * True from a row tap until setKey receives a key or a dialog button is pressed; setKey
     * ignores key codes while it is false.
     */
    private boolean waitingOnKey = false;
    /**
     * Slot being edited: 1 up, 2 down, 3 left, 4 right, 5 confirm, 6 cancel; 0 before any tap, and
     * it keeps its last value after waiting ends.
     */
    private int waitingOnKeyCode = 0;
    /**
     * Currently open waiting dialog, or null; every path that ends waiting closes it and sets it
     * back to null.
     */
    private DMDDialog waitingKeyDialog = null;

    /**
     * Row labels bound on inflation; setKey and the dialog callback update them directly instead
     * of re-reading preferences.
     */
    private AppCompatTextView up_text;
    private AppCompatTextView down_text;
    private AppCompatTextView left_text;
    private AppCompatTextView right_text;
    private AppCompatTextView confirm_text;
    private AppCompatTextView cancel_text;

    /**
     * Stores dependencies only; nothing is inflated until the first getView.
     */
    public ControllerMenusSettings(ModulesController modulesController, ViewGroup toAttachView)
    {
        this.modulesController = modulesController;
        this.toAttachView = toAttachView;
    }

    @Override
    public void removeView()
    {
        // The null check makes repeated calls harmless.
        if(inflatedView != null)
        {
            toAttachView.removeView(inflatedView);
            // Clearing the cache forces the next getView to inflate fresh views, re-read every
            // binding and rebind the label fields.
            inflatedView = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView()
    {
        // Inflate only once per attachment; later calls return the same view with its listeners
        // already set.
        if(inflatedView == null)
        {
            // attachToRoot is false, so the returned view is not added to toAttachView here.
            inflatedView = modulesController.getInflater().inflate(R.layout.controller_settings_menus_dialogs, toAttachView, false);
            up_text = inflatedView.findViewById(R.id.up_text);
            // A stored 0 shows "Not Set"; any other code is shown by its RemoteControllerManager
            // key name, and the five rows below follow the same rule.
            if(modulesController.getPreferencesHelper().getControllerMenusUp()==0)
                up_text.setText("Not Set");
            else
                up_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMenusUp()));

            down_text = inflatedView.findViewById(R.id.down_text);
            if(modulesController.getPreferencesHelper().getControllerMenusDown()==0)
                down_text.setText("Not Set");
            else
                down_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMenusDown()));

            left_text = inflatedView.findViewById(R.id.left_text);
            if(modulesController.getPreferencesHelper().getControllerMenusLeft()==0)
                left_text.setText("Not Set");
            else
                left_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMenusLeft()));

            right_text = inflatedView.findViewById(R.id.right_text);
            if(modulesController.getPreferencesHelper().getControllerMenusRight()==0)
                right_text.setText("Not Set");
            else
                right_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMenusRight()));

            confirm_text = inflatedView.findViewById(R.id.confirm_text);
            if(modulesController.getPreferencesHelper().getControllerMenusConfirm()==0)
                confirm_text.setText("Not Set");
            else
                confirm_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMenusConfirm()));

            cancel_text = inflatedView.findViewById(R.id.cancel_text);
            if(modulesController.getPreferencesHelper().getControllerMenusCancel()==0)
                cancel_text.setText("Not Set");
            else
                cancel_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMenusCancel()));



            // Each row tap runs through Animate.buttonPressCallback with the row, then posts to
            // the main-thread handler, where the slot number is set before the waiting flag and
            // the dialog is opened; the numbers match those checked in setKey and the dialog
            // callback.
            ConstraintLayout layoutUp = inflatedView.findViewById(R.id.up_button);
            layoutUp.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                modulesController.getMainThreadHandler().post(() -> {
                    waitingOnKeyCode = 1;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                });
            }, layoutUp));

            // Slot 2, down.
            ConstraintLayout layoutDown = inflatedView.findViewById(R.id.down_button);
            layoutDown.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                modulesController.getMainThreadHandler().post(() -> {
                    waitingOnKeyCode = 2;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                });
            }, layoutDown));

            // Slot 3, left.
            ConstraintLayout layoutLeft = inflatedView.findViewById(R.id.left_button);
            layoutLeft.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                modulesController.getMainThreadHandler().post(() -> {
                    waitingOnKeyCode = 3;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                });
            }, layoutLeft));

            // Slot 4, right.
            ConstraintLayout layoutRight = inflatedView.findViewById(R.id.right_button);
            layoutRight.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                modulesController.getMainThreadHandler().post(() -> {
                    waitingOnKeyCode = 4;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                });
            }, layoutRight));

            // Slot 5, confirm.
            ConstraintLayout layoutConfirm = inflatedView.findViewById(R.id.confirm_button);
            layoutConfirm.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                modulesController.getMainThreadHandler().post(() -> {
                    waitingOnKeyCode = 5;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                });
            }, layoutConfirm));

            // Slot 6, cancel.
            ConstraintLayout layoutCancel= inflatedView.findViewById(R.id.cancel_button);
            layoutCancel.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                modulesController.getMainThreadHandler().post(() -> {
                    waitingOnKeyCode = 6;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                });
            }, layoutCancel));



        }

        // Returns the cached view even when it was already built, so callers may call this
        // repeatedly.
        return inflatedView;
    }

    /**
     * Opens the "press a key" dialog for the slot in waitingOnKeyCode and keeps the returned
     * dialog so setKey or the callback can close it.
     */
    private void showWaitingKeyPress()
    {
        // A second row tap while a dialog is open closes the old one first; the flag is cleared
        // around the close and set again afterwards so waiting stays on for the newly chosen slot.
        if(waitingKeyDialog != null)
        {
            waitingOnKey = false;
            waitingKeyDialog.close();
            waitingKeyDialog = null;
            waitingOnKey = true;
        }

        // Runs with the label of the pressed button; whichever button it was, waiting ends.
        dialogOutput waitForKeyDialog = s -> {
            //cancel waiting for key
            waitingOnKey = false;

            // Guarded because waitingKeyDialog may already be null at this point.
            if(waitingKeyDialog != null)
            {
                waitingKeyDialog.close();
                waitingKeyDialog = null;
            }

            // Only the disable button's label clears the binding; the cancel label leaves it
            // unchanged. For example, disabling while waitingOnKeyCode is 3 calls
            // setControllerMenusLeft(0) and shows "Not Set" on the left row.
            if (s.equals(modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable)))
            {
                if (waitingOnKeyCode == 1)
                {
                    modulesController.getPreferencesHelper().setControllerMenusUp(0);
                    up_text.setText("Not Set");
                }
                else if (waitingOnKeyCode == 2)
                {
                    modulesController.getPreferencesHelper().setControllerMenusDown(0);
                    down_text.setText("Not Set");
                }
                else if (waitingOnKeyCode == 3)
                {
                    modulesController.getPreferencesHelper().setControllerMenusLeft(0);
                    left_text.setText("Not Set");
                }
                else if (waitingOnKeyCode == 4)
                {
                    modulesController.getPreferencesHelper().setControllerMenusRight(0);
                    right_text.setText("Not Set");
                }
                else if (waitingOnKeyCode == 5)
                {
                    modulesController.getPreferencesHelper().setControllerMenusConfirm(0);
                    confirm_text.setText("Not Set");
                }
                else if (waitingOnKeyCode == 6)
                {
                    modulesController.getPreferencesHelper().setControllerMenusCancel(0);
                    cancel_text.setText("Not Set");
                }
            }
        };

        // The two buttons are labelled disable and cancel, with the tap-key icon; the returned
        // dialog is stored for closing later.
        waitingKeyDialog = modulesController.getDialogManager().twoButtonDialog(
                waitForKeyDialog,
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_title),
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_message),
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable),
                modulesController.getContext().getString(R.string.cancel),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_tap_key),
                true
        );
    }

    @Override
    public void setKey(int keyCode)
    {
        // Key codes that arrive when no row is waiting are ignored.
        if(waitingOnKey)
        {
            // The flag is cleared first so further calls are ignored; the close relies on
            // waitingKeyDialog having been set by showWaitingKeyPress after the tap.
            waitingOnKey = false;
            waitingKeyDialog.close();
            waitingKeyDialog = null;

            // Each branch saves the key to the chosen slot, shows its name, then sets any of the
            // other five slots holding the same code to 0. Example: up=100, down=101; editing down
            // (slot 2) with key 100 stores down=100, finds up==100, so up becomes 0 and shows "Not
            // Set".
            if(waitingOnKeyCode == 1)
            {
                modulesController.getPreferencesHelper().setControllerMenusUp(keyCode);
                up_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if(modulesController.getPreferencesHelper().getControllerMenusDown() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusDown(0);
                    down_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusLeft() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusLeft(0);
                    left_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusRight() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusRight(0);
                    right_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusConfirm() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusConfirm(0);
                    confirm_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusCancel() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusCancel(0);
                    cancel_text.setText("Not Set");
                }
            }
            else if(waitingOnKeyCode == 2)
            {
                // Slot 2, down: same save-then-clear pattern against the other five slots.
                modulesController.getPreferencesHelper().setControllerMenusDown(keyCode);
                down_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if(modulesController.getPreferencesHelper().getControllerMenusUp() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusUp(0);
                    up_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusLeft() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusLeft(0);
                    left_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusRight() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusRight(0);
                    right_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusConfirm() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusConfirm(0);
                    confirm_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusCancel() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusCancel(0);
                    cancel_text.setText("Not Set");
                }
            }
            else if(waitingOnKeyCode == 3)
            {
                // Slot 3, left: same pattern.
                modulesController.getPreferencesHelper().setControllerMenusLeft(keyCode);
                left_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if(modulesController.getPreferencesHelper().getControllerMenusUp() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusUp(0);
                    up_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusDown() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusDown(0);
                    down_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusRight() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusRight(0);
                    right_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusConfirm() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusConfirm(0);
                    confirm_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusCancel() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusCancel(0);
                    cancel_text.setText("Not Set");
                }
            }
            else if(waitingOnKeyCode == 4)
            {
                // Slot 4, right: same pattern.
                modulesController.getPreferencesHelper().setControllerMenusRight(keyCode);
                right_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if(modulesController.getPreferencesHelper().getControllerMenusUp() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusUp(0);
                    up_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusDown() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusDown(0);
                    down_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusLeft() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusLeft(0);
                    left_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusConfirm() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusConfirm(0);
                    confirm_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusCancel() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusCancel(0);
                    cancel_text.setText("Not Set");
                }
            }
            else if(waitingOnKeyCode == 5)
            {
                // Slot 5, confirm: same pattern.
                modulesController.getPreferencesHelper().setControllerMenusConfirm(keyCode);
                confirm_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if(modulesController.getPreferencesHelper().getControllerMenusUp() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusUp(0);
                    up_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusDown() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusDown(0);
                    down_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusLeft() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusLeft(0);
                    left_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusRight() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusRight(0);
                    right_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusCancel() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusCancel(0);
                    cancel_text.setText("Not Set");
                }
            }
            else if(waitingOnKeyCode == 6)
            {
                // Slot 6, cancel: same pattern; any other slot value saves nothing, though the
                // dialog has still been closed.
                modulesController.getPreferencesHelper().setControllerMenusCancel(keyCode);
                cancel_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if(modulesController.getPreferencesHelper().getControllerMenusUp() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusUp(0);
                    up_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusDown() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusDown(0);
                    down_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusLeft() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusLeft(0);
                    left_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusRight() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusRight(0);
                    right_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerMenusConfirm() == keyCode)
                {
                    modulesController.getPreferencesHelper().setControllerMenusConfirm(0);
                    confirm_text.setText("Not Set");
                }
            }

        }
    }
}
