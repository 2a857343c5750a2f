/*
 * Builds the settings page for eight remote-controller home slots, each pairing a function code
 * with a hardware key code, both stored through the controller's preferences helper. getView
 * inflates the layout once, fills each slot's labels from stored values and wires two buttons per
 * slot: one opens a single-choice function picker, the other records the slot in waitingOnKeyCode
 * and asks the dialog manager for a wait-for-key dialog. The key itself arrives later through
 * setKey, which acts only while waitingOnKey is set, so showWaitingKeyPress must run before a
 * press can be captured. The picker and setKey both keep values unique across slots by resetting
 * any other slot holding the same value to its unset marker: 13 for functions, 0 for keys.
 */
package com.renvaren.dmd2launcher.RemoteController.ControllerSettings;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RemoteController.RemoteControllerManager;
import com.renvaren.dmd2launcher.Utils.Animate;

/**
 * Overrides getView, removeView and setKey from ControllerSettings; the host supplies the
 * ModulesController and the parent group the page is inflated against, and it forwards key presses
 * through setKey.
 */
public class ControllerHomeSettings extends ControllerSettings {

    /**
     * Shared entry point for the layout inflater, preferences helper, context, main-thread handler
     * and dialog manager used throughout this class.
     */
    private final ModulesController modulesController;
    /**
     * Parent used as the inflation root and as the group removeView detaches from; this class
     * never adds the view itself, so the caller attaches what getView returns.
     */
    private final ViewGroup toAttachView;
    /**
     * Null until the first getView and again after removeView; while non-null, the label fields
     * below belong to this view.
     */
    private View inflatedView;

    /**
     * Stores dependencies only; nothing is inflated or read from preferences until getView is
     * called.
     */
    public ControllerHomeSettings(ModulesController mc, ViewGroup viewToAttach) {
        modulesController = mc;
        this.toAttachView = viewToAttach;
    }

    @Override
    public void removeView() {
        // The null check makes repeated calls harmless, and clearing the field makes the next
        // getView inflate again and re-read every stored function and key.
        if (inflatedView != null) {
            toAttachView.removeView(inflatedView);
            inflatedView = null;
        }
    }

    /**
     * Maps a stored function code to its label. Codes 0 to 12 follow the same order as the picker
     * list in showSelectionDialog, so the picker's index is stored directly as the code; for
     * example 6 gives Map Zoom In.
     */
    public static String getHomeFunctionName(int function) {
        switch (function) {
            case 0:
                return "Previous Left Widget";
            case 1:
                return "Next Left Widget";
            case 2:
                return "Previous Right Widget";
            case 3:
                return "Next Right Widget";
            case 4:
                return "Enter / Select Widget";
            case 5:
                return "Cancel / Unselect";
            case 6:
                return "Map Zoom In";
            case 7:
                return "Map Zoom Out";
            case 8:
                return "Media Play / Pause";
            case 9:
                return "Media Next";
            case 10:
                return "Media Previous";
            case 11:
                return "Volume Up";
            case 12:
                return "Volume Down";
            // 13 is the code other slots are reset to when their function is taken elsewhere, and
            // the picker's Do Nothing entry sits at index 13 too, so choosing it displays Not Set;
            // any value outside 0 to 13 also lands here.
            case 13:
            default:
                return "Not Set";
        }
    }

    /**
     * True only between opening the wait-for-key dialog and either the first captured key or a
     * dialog button; setKey ignores key codes while it is false.
     */
    private boolean waitingOnKey = false;
    /**
     * Slot number 1 to 8 that the next captured key is written to, set by that slot's key button
     * before showWaitingKeyPress runs; the initial 0 matches no branch in setKey or the dialog
     * listener.
     */
    private int waitingOnKeyCode = 0;
    /**
     * The dialog currently waiting for a key, kept so setKey, the dialog's own listener or a later
     * showWaitingKeyPress call can close it.
     */
    private DMDDialog waitingKeyDialog = null;

    /**
     * Labels showing each slot's function; kept as fields so the picker can relabel a different
     * slot when that slot loses its function to the one being edited.
     */
    private AppCompatTextView function1_action_text;
    private AppCompatTextView function2_action_text;
    private AppCompatTextView function3_action_text;
    private AppCompatTextView function4_action_text;
    private AppCompatTextView function5_action_text;
    private AppCompatTextView function6_action_text;
    private AppCompatTextView function7_action_text;
    private AppCompatTextView function8_action_text;
    /**
     * Labels showing each slot's bound key name, or Not Set when the stored code is 0; rewritten
     * by setKey and by the wait dialog's disable option.
     */
    private AppCompatTextView function1_key_text;
    private AppCompatTextView function2_key_text;
    private AppCompatTextView function3_key_text;
    private AppCompatTextView function4_key_text;
    private AppCompatTextView function5_key_text;
    private AppCompatTextView function6_key_text;
    private AppCompatTextView function7_key_text;
    private AppCompatTextView function8_key_text;

    /**
     * Returns the same view on every call until removeView. Only the first call after construction
     * or removal inflates, reads preferences and wires listeners, so labels reflect stored values
     * as of that call plus any changes made through this page afterwards.
     */
    @Override
    public View getView() {
        //First time load up
        if (inflatedView == null) {
            // attachToRoot is false: toAttachView only supplies layout parameters, and the
            // returned view is not yet in the hierarchy.
            inflatedView = modulesController.getInflater().inflate(R.layout.controller_settings_home_view, toAttachView, false);

            // Each of the eight slots repeats one block: label the function from its stored code,
            // label the key, then wire the function button and the key button.
            function1_action_text = inflatedView.findViewById(R.id.function1_action_text);
            function1_action_text.setText(getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc1()));
            function1_key_text = inflatedView.findViewById(R.id.function1_key_text);
            // A stored key of 0 is the unset marker, so the name lookup is skipped and Not Set is
            // shown; any other code is turned into a name by RemoteControllerManager.getKeyName.
            if (modulesController.getPreferencesHelper().getControllerHomeKey1() == 0) {
                function1_key_text.setText("Not Set");
            } else {
                function1_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerHomeKey1()));
            }

            ConstraintLayout function1_action_button = inflatedView.findViewById(R.id.function1_action_button);
            // The press animation wraps the action, which is then posted through the controller's
            // main-thread handler. The current function is read at click time, not at inflation,
            // so the picker preselects the value as it stands after any resets caused by other
            // slots.
            function1_action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> showSelectionDialog(function1_action_text, "ControllerHomeFunc1", modulesController.getPreferencesHelper().getControllerHomeFunc1())), function1_action_button));

            ConstraintLayout function1_key_button = inflatedView.findViewById(R.id.function1_key_button);
            // The slot number is stored before showWaitingKeyPress so both setKey and the dialog's
            // disable option know which slot's key to write.
            function1_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 1;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), function1_key_button));

            // Slot 2 mirrors slot 1 with its own preference getters, the preference key
            // ControllerHomeFunc2 and slot number 2; slots 3 to 8 follow the same pattern.
            function2_action_text = inflatedView.findViewById(R.id.function2_action_text);
            function2_action_text.setText(getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc2()));
            function2_key_text = inflatedView.findViewById(R.id.function2_key_text);
            if (modulesController.getPreferencesHelper().getControllerHomeKey2() == 0) {
                function2_key_text.setText("Not Set");
            } else {
                function2_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerHomeKey2()));
            }
            ConstraintLayout function2_action_button = inflatedView.findViewById(R.id.function2_action_button);
            // The string passed must match the key the preferences helper reads for this slot,
            // because the picker writes the choice under this name and then checks other slots
            // through the typed getters.
            function2_action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> showSelectionDialog(function2_action_text, "ControllerHomeFunc2", modulesController.getPreferencesHelper().getControllerHomeFunc2())), function2_action_button));

            ConstraintLayout function2_key_button = inflatedView.findViewById(R.id.function2_key_button);
            function2_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 2;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), function2_key_button));


            function3_action_text = inflatedView.findViewById(R.id.function3_action_text);
            function3_action_text.setText(getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc3()));
            function3_key_text = inflatedView.findViewById(R.id.function3_key_text);
            if (modulesController.getPreferencesHelper().getControllerHomeKey3() == 0) {
                function3_key_text.setText("Not Set");
            } else {
                function3_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerHomeKey3()));
            }
            ConstraintLayout function3_action_button = inflatedView.findViewById(R.id.function3_action_button);
            function3_action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> showSelectionDialog(function3_action_text, "ControllerHomeFunc3", modulesController.getPreferencesHelper().getControllerHomeFunc3())), function3_action_button));

            ConstraintLayout function3_key_button = inflatedView.findViewById(R.id.function3_key_button);
            function3_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 3;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), function3_key_button));


            function4_action_text = inflatedView.findViewById(R.id.function4_action_text);
            function4_action_text.setText(getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc4()));
            function4_key_text = inflatedView.findViewById(R.id.function4_key_text);
            if (modulesController.getPreferencesHelper().getControllerHomeKey4() == 0) {
                function4_key_text.setText("Not Set");
            } else {
                function4_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerHomeKey4()));
            }
            ConstraintLayout function4_action_button = inflatedView.findViewById(R.id.function4_action_button);
            function4_action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> showSelectionDialog(function4_action_text, "ControllerHomeFunc4", modulesController.getPreferencesHelper().getControllerHomeFunc4())), function4_action_button));

            ConstraintLayout function4_key_button = inflatedView.findViewById(R.id.function4_key_button);
            function4_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 4;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), function4_key_button));

            function5_action_text = inflatedView.findViewById(R.id.function5_action_text);
            function5_action_text.setText(getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc5()));
            function5_key_text = inflatedView.findViewById(R.id.function5_key_text);
            if (modulesController.getPreferencesHelper().getControllerHomeKey5() == 0) {
                function5_key_text.setText("Not Set");
            } else {
                function5_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerHomeKey5()));
            }
            ConstraintLayout function5_action_button = inflatedView.findViewById(R.id.function5_action_button);
            function5_action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> showSelectionDialog(function5_action_text, "ControllerHomeFunc5", modulesController.getPreferencesHelper().getControllerHomeFunc5())), function5_action_button));

            ConstraintLayout function5_key_button = inflatedView.findViewById(R.id.function5_key_button);
            function5_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 5;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), function5_key_button));


            function6_action_text = inflatedView.findViewById(R.id.function6_action_text);
            function6_action_text.setText(getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc6()));
            function6_key_text = inflatedView.findViewById(R.id.function6_key_text);
            if (modulesController.getPreferencesHelper().getControllerHomeKey6() == 0) {
                function6_key_text.setText("Not Set");
            } else {
                function6_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerHomeKey6()));
            }
            ConstraintLayout function6_action_button = inflatedView.findViewById(R.id.function6_action_button);
            function6_action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> showSelectionDialog(function6_action_text, "ControllerHomeFunc6", modulesController.getPreferencesHelper().getControllerHomeFunc6())), function6_action_button));

            ConstraintLayout function6_key_button = inflatedView.findViewById(R.id.function6_key_button);
            function6_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 6;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), function6_key_button));


            function7_action_text = inflatedView.findViewById(R.id.function7_action_text);
            function7_action_text.setText(getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc7()));
            function7_key_text = inflatedView.findViewById(R.id.function7_key_text);
            if (modulesController.getPreferencesHelper().getControllerHomeKey7() == 0) {
                function7_key_text.setText("Not Set");
            } else {
                function7_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerHomeKey7()));
            }
            ConstraintLayout function7_action_button = inflatedView.findViewById(R.id.function7_action_button);
            function7_action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> showSelectionDialog(function7_action_text, "ControllerHomeFunc7", modulesController.getPreferencesHelper().getControllerHomeFunc7())), function7_action_button));

            ConstraintLayout function7_key_button = inflatedView.findViewById(R.id.function7_key_button);
            function7_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 7;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), function7_key_button));


            function8_action_text = inflatedView.findViewById(R.id.function8_action_text);
            function8_action_text.setText(getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc8()));
            function8_key_text = inflatedView.findViewById(R.id.function8_key_text);
            if (modulesController.getPreferencesHelper().getControllerHomeKey8() == 0) {
                function8_key_text.setText("Not Set");
            } else {
                function8_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerHomeKey8()));
            }
            ConstraintLayout function8_action_button = inflatedView.findViewById(R.id.function8_action_button);
            function8_action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> showSelectionDialog(function8_action_text, "ControllerHomeFunc8", modulesController.getPreferencesHelper().getControllerHomeFunc8())), function8_action_button));

            ConstraintLayout function8_key_button = inflatedView.findViewById(R.id.function8_key_button);
            // Each key button sets a fixed slot number; the numbering 1 to 8 must match the
            // branches in setKey and in the wait dialog's listener.
            function8_key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                waitingOnKeyCode = 8;
                waitingOnKey = true;
                showWaitingKeyPress();
            }), function8_key_button));

        }
        // On later calls this returns the existing view with its listeners and labels as they are.
        return inflatedView;
    }

    /**
     * Shows a single-choice list of 14 function names with value preselected; controlToChange and
     * preferenceName identify the slot being edited. Tapping an item saves it at once and
     * dismisses the dialog, while Cancel closes it without saving.
     */
    private void showSelectionDialog(AppCompatTextView controlToChange, String preferenceName, int value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(modulesController.getContext());
        builder.setTitle("Select Function");
        // The array index is the stored function code: entries 0 to 12 must stay in step with
        // getHomeFunctionName, and index 13 is the unset code.
        String[] types = {"Previous Left Widget", "Next Left Widget", "Previous Right Widget", "Next Right Widget", "Enter / Select Widget", "Cancel / Unselect", "Map Zoom In", "Map Zoom Out", "Media Play / Pause", "Media Next", "Media Previous", "Volume Up", "Volume Down", "Do Nothing"};
        // which is the tapped index, used unchanged as the new function code for the slot.
        builder.setSingleChoiceItems(types, value, (di, which) -> {


            // The choice goes through the profile preferences' editor under preferenceName, not a
            // typed setter, and is written before the uniqueness pass below.
            modulesController.getPreferencesHelper().getPreferencesProfile().edit().putInt(preferenceName, which).apply();
            controlToChange.setText(getHomeFunctionName(which));

            // Uniqueness pass: every other slot whose function equals which is reset to 13 and
            // relabelled. The name check skips the slot being edited, so this pass never resets
            // it. Example: choosing 8 for slot 2 while slot 5 holds 8 keeps slot 2 at 8 and sets
            // slot 5 to 13, shown as Not Set.
            if (!preferenceName.equals("ControllerHomeFunc1")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc1() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc1(13);
                    function1_action_text.setText(getHomeFunctionName(13));
                }
            }
            if (!preferenceName.equals("ControllerHomeFunc2")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc2() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc2(13);
                    function2_action_text.setText(getHomeFunctionName(13));
                }
            }
            if (!preferenceName.equals("ControllerHomeFunc3")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc3() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc3(13);
                    function3_action_text.setText(getHomeFunctionName(13));
                }
            }
            if (!preferenceName.equals("ControllerHomeFunc3")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc3() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc3(13);
                    function3_action_text.setText(getHomeFunctionName(13));
                }
            }
            if (!preferenceName.equals("ControllerHomeFunc4")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc4() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc4(13);
                    function4_action_text.setText(getHomeFunctionName(13));
                }
            }
            if (!preferenceName.equals("ControllerHomeFunc5")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc5() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc5(13);
                    function5_action_text.setText(getHomeFunctionName(13));
                }
            }
            if (!preferenceName.equals("ControllerHomeFunc6")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc6() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc6(13);
                    function6_action_text.setText(getHomeFunctionName(13));
                }
            }
            if (!preferenceName.equals("ControllerHomeFunc7")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc7() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc7(13);
                    function7_action_text.setText(getHomeFunctionName(13));
                }
            }
            // Choosing Do Nothing (13) also runs this pass, but a slot already holding 13 is only
            // rewritten with the same value.
            if (!preferenceName.equals("ControllerHomeFunc8")) {
                if (modulesController.getPreferencesHelper().getControllerHomeFunc8() == which) {
                    modulesController.getPreferencesHelper().setControllerHomeFunc8(13);
                    function8_action_text.setText(getHomeFunctionName(13));
                }
            }
            // Dismissing here means one tap both stores the choice and closes the list.
            di.dismiss();

        });
        // The empty listener still adds a Cancel button; AlertDialog dismisses on it, leaving
        // preferences and labels unchanged.
        builder.setNegativeButton("Cancel", (dialog, id) -> {
        });

        // A new dialog is built and shown on each call, and no reference to it is kept.
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Opens the wait-for-key dialog for the slot in waitingOnKeyCode. While it is open, setKey
     * captures the next key; the dialog's disable option sets the slot's key to 0, and any other
     * output only closes the dialog.
     */
    private void showWaitingKeyPress() {
        // An earlier wait dialog that is still open is closed first, so only the newest one stays
        // referenced.
        if (waitingKeyDialog != null) {
            waitingOnKey = false;
            waitingKeyDialog.close();
            waitingKeyDialog = null;
        }
        // Armed again after the close above cleared it.
        waitingOnKey = true;


        // Receives the dialog's output string s and compares it with the disable string to choose
        // the action.
        dialogOutput dialogListner = (s) -> {
            // Capture ends on either button, so a key pressed after the dialog closes is ignored
            // by setKey.
            waitingOnKey = false;

            // Guarded because the field may already be null by the time the listener runs.
            if (waitingKeyDialog != null) {
                waitingKeyDialog.close();
                waitingKeyDialog = null;
            }

            // Disable stores 0, the unset key marker, for the slot in waitingOnKeyCode and
            // relabels it Not Set; other slots are not checked, since no slot is ever deduplicated
            // against 0 here.
            if (s.equals(modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable))) {
                if (waitingOnKeyCode == 1) {
                    modulesController.getPreferencesHelper().setControllerHomeKey1(0);
                    function1_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 2) {
                    modulesController.getPreferencesHelper().setControllerHomeKey2(0);
                    function2_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 3) {
                    modulesController.getPreferencesHelper().setControllerHomeKey3(0);
                    function3_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 4) {
                    modulesController.getPreferencesHelper().setControllerHomeKey4(0);
                    function4_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 5) {
                    modulesController.getPreferencesHelper().setControllerHomeKey5(0);
                    function5_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 6) {
                    modulesController.getPreferencesHelper().setControllerHomeKey6(0);
                    function6_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 7) {
                    modulesController.getPreferencesHelper().setControllerHomeKey7(0);
                    function7_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 8) {
                    modulesController.getPreferencesHelper().setControllerHomeKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }
        };
        // The disable button's label and the listener's comparison read the same string resource,
        // which keeps them in step. The returned DMDDialog is stored so setKey, the listener or
        // the next call can close it.
        waitingKeyDialog = modulesController.getDialogManager().twoButtonDialog(dialogListner, modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_title), modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_message), modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable), modulesController.getContext().getString(R.string.cancel), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_tap_key), true);
    }

    /**
     * Receives a key code from the caller and does nothing unless a wait dialog has armed
     * waitingOnKey. It then closes that dialog, stores keyCode for the slot in waitingOnKeyCode
     * and clears the same code from every other slot.
     */
    @Override
    public void setKey(int keyCode) {
        if (waitingOnKey) {
            // Disarmed first, so one press binds only one slot.
            waitingOnKey = false;
            // Relies on waitingKeyDialog being set whenever waitingOnKey is true, as arranged by
            // showWaitingKeyPress.
            waitingKeyDialog.close();
            waitingKeyDialog = null;
            // Eight branches, one per slot, each writing the key and then scanning the seven other
            // slots. The target is written first and left out of its own scan, so it keeps the
            // key. Example: binding code 66 to slot 1 while slot 4 holds 66 stores 66 in slot 1
            // and sets slot 4 to 0, shown as Not Set. A slot number outside 1 to 8 stores nothing.
            if (waitingOnKeyCode == 1) {
                modulesController.getPreferencesHelper().setControllerHomeKey1(keyCode);
                // The label shows the name from RemoteControllerManager.getKeyName rather than the
                // raw code.
                function1_key_text.setText(RemoteControllerManager.getKeyName(keyCode));

                // Another slot is cleared only on an exact match; slots holding a different code
                // stay as they are.
                if (modulesController.getPreferencesHelper().getControllerHomeKey2() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey3() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey4() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey5() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey6() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey7() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey8() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 2) {
                // Same steps for slot 2; its scan covers slots 1 and 3 to 8.
                modulesController.getPreferencesHelper().setControllerHomeKey2(keyCode);
                function2_key_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if (modulesController.getPreferencesHelper().getControllerHomeKey1() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey3() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey4() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey5() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey6() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey7() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey8() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 3) {
                // Same steps for slot 3; its scan covers slots 1, 2 and 4 to 8.
                modulesController.getPreferencesHelper().setControllerHomeKey3(keyCode);
                function3_key_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if (modulesController.getPreferencesHelper().getControllerHomeKey1() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey2() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey4() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey5() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey6() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey7() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey8() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 4) {
                modulesController.getPreferencesHelper().setControllerHomeKey4(keyCode);
                function4_key_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if (modulesController.getPreferencesHelper().getControllerHomeKey1() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey2() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey3() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey5() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey6() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey7() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey8() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 5) {
                // Same steps for slot 5; its scan covers slots 1 to 4 and 6 to 8.
                modulesController.getPreferencesHelper().setControllerHomeKey5(keyCode);
                function5_key_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if (modulesController.getPreferencesHelper().getControllerHomeKey1() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey2() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey3() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey4() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey6() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey7() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey8() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 6) {
                modulesController.getPreferencesHelper().setControllerHomeKey6(keyCode);
                function6_key_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if (modulesController.getPreferencesHelper().getControllerHomeKey1() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey2() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey3() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey4() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey5() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey7() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey8() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 7) {
                modulesController.getPreferencesHelper().setControllerHomeKey7(keyCode);
                function7_key_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if (modulesController.getPreferencesHelper().getControllerHomeKey1() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey2() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey3() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey4() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey5() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey6() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey8() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 8) {
                // Same steps for slot 8; its scan covers slots 1 to 7, completing the rule that a
                // key code is bound to at most one slot after a capture.
                modulesController.getPreferencesHelper().setControllerHomeKey8(keyCode);
                function8_key_text.setText(RemoteControllerManager.getKeyName(keyCode));

                if (modulesController.getPreferencesHelper().getControllerHomeKey1() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey2() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey3() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey4() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey5() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey6() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerHomeKey7() == keyCode) {
                    modulesController.getPreferencesHelper().setControllerHomeKey7(0);
                    function7_key_text.setText("Not Set");
                }
            }
        }
    }
}
