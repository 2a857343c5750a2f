/*
 * Lets the user assign remote-controller keys to two actions, menu focus and quick menu, where a
 * stored 0 means no key. Tapping either row records the pending action in waitingOnKeyCode, sets
 * waitingOnKey and opens a two-button dialog. The next key passed to setKey is saved for that
 * action, while the dialog's disable button clears it instead. Both labels are updated in place.
 * Assigning a key already held by the other action resets that action to 0, so one key never
 * serves both. The view is cached until removeView.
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

// Global settings from the remote controller page, assigns the menu focus and quick menu keys
public class ControllerGlobalSettings extends ControllerSettings {

    private final ModulesController modulesController;
    private final ViewGroup toAttachView;
    private View inflatedView;
    private AppCompatTextView bottom_menu_focus_key_text;
    private AppCompatTextView quick_menu_cancel_back_text;

    /**
     * True only while the capture dialog should take a key; setKey does nothing otherwise.
     */
    private boolean waitingOnKey = false;
    /**
     * 1 selects the menu focus key and 2 the quick menu key; it keeps its last value after a
     * capture ends.
     */
    private int waitingOnKeyCode = 0;
    private DMDDialog waitingKeyDialog = null;


    public ControllerGlobalSettings(ModulesController modulesController, ViewGroup toAttachView)
    {
        this.modulesController = modulesController;
        this.toAttachView = toAttachView;
    }

    @Override
    public void removeView() {
        if (inflatedView!=null) {
            toAttachView.removeView(inflatedView);
            inflatedView = null;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView() {
        // Labels and click handlers are set up only on first inflation; later calls return the
        // cached view.
        if (inflatedView == null) {
            inflatedView = modulesController.getInflater().inflate(R.layout.controller_settings_global, toAttachView, false);

            bottom_menu_focus_key_text = inflatedView.findViewById(R.id.bottom_menu_focus_key_text);
            // A stored 0 means unassigned and shows "Not Set" instead of a key name.
            if (modulesController.getPreferencesHelper().getControllerMenuFocusKey()==0) {
                bottom_menu_focus_key_text.setText("Not Set");
            }else {
                bottom_menu_focus_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMenuFocusKey()));
            }

            quick_menu_cancel_back_text = inflatedView.findViewById(R.id.quick_menu_cancel_back_text);
            if (modulesController.getPreferencesHelper().getControllerQuickMenuKey()==0) {
                quick_menu_cancel_back_text.setText("Not Set");
            }else {
                quick_menu_cancel_back_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerQuickMenuKey()));
            }

            ConstraintLayout bottom_menu_focus_key_button = inflatedView.findViewById(R.id.bottom_menu_focus_key_button);
            // The pending action is set inside the posted runnable, on the main thread, before the
            // dialog opens, so setKey sees the right target.
            bottom_menu_focus_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 1;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), bottom_menu_focus_key_button));

            ConstraintLayout quick_menu_cancel_back_button = inflatedView.findViewById(R.id.quick_menu_cancel_back_button);
            quick_menu_cancel_back_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 2;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), quick_menu_cancel_back_button));
        }
        return inflatedView;
    }

    private void showWaitingKeyPress() {
        // A dialog left from an earlier tap is closed first, so only one capture dialog is open at
        // a time.
        if (waitingKeyDialog!=null){
            waitingOnKey=false;
            waitingKeyDialog.close();
            waitingKeyDialog = null;
        }
        waitingOnKey = true;
        // Runs for either dialog button and ends the capture in both cases. Only a button whose
        // text equals the disable string clears the pending action's key to 0. Any other button,
        // such as Cancel, leaves the preference unchanged.
        dialogOutput dialogOutput = buttonText -> {
            waitingOnKey = false;
            if (waitingKeyDialog!=null) {
                waitingKeyDialog.close();
                waitingKeyDialog=null;
            }
            if (buttonText.equals(modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable))){
                if (waitingOnKeyCode==1){
                    modulesController.getPreferencesHelper().setControllerMenuFocusKey(0);
                    bottom_menu_focus_key_text.setText("Not Set");
                } else if (waitingOnKeyCode==2){
                    modulesController.getPreferencesHelper().setControllerQuickMenuKey(0);
                    quick_menu_cancel_back_text.setText("Not Set");
                }
            }
        };

        // The dialog is kept so that setKey or a later tap can close it.
        waitingKeyDialog = modulesController.getDialogManager().twoButtonDialog(dialogOutput,
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_title),
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_message),
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable),
                modulesController.getContext().getString(R.string.cancel),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_tap_key), true);
    }

    @Override
    public void setKey(int keyCode) {
        // Key codes that arrive when no capture is pending are ignored.
        if (waitingOnKey){
            waitingOnKey = false;
            waitingKeyDialog.close();
            waitingKeyDialog = null;
            if (waitingOnKeyCode==1){
                modulesController.getPreferencesHelper().setControllerMenuFocusKey(keyCode);
                bottom_menu_focus_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                // Example: if the quick menu key is stored as 4 and key 4 is now pressed for menu
                // focus, the quick menu key is reset to 0 and its label shows "Not Set".
                if (modulesController.getPreferencesHelper().getControllerQuickMenuKey()==keyCode){
                    modulesController.getPreferencesHelper().setControllerQuickMenuKey(0);
                    quick_menu_cancel_back_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode==2){
                modulesController.getPreferencesHelper().setControllerQuickMenuKey(keyCode);
                quick_menu_cancel_back_text.setText(RemoteControllerManager.getKeyName(keyCode));
                // The same rule applies in the other direction, keeping the two bindings distinct.
                if (modulesController.getPreferencesHelper().getControllerMenuFocusKey()==keyCode){
                    modulesController.getPreferencesHelper().setControllerMenuFocusKey(0);
                    bottom_menu_focus_key_text.setText("Not Set");
                }
            }
        }
    }
}
