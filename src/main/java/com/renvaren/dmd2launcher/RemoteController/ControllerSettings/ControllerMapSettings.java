/*
 * Shows and edits the remote-controller map settings: eight slots, each pairing a map function
 * with a controller key, both stored through the preferences helper. getView inflates the layout
 * once, fills each slot's labels from the stored values and wires two buttons per slot. An action
 * button opens a single-choice list that saves a function code and clears that code from every
 * other slot. A key button records which slot is waiting and opens a waiting dialog. The next
 * setKey call stores the key in that slot and clears it from the other slots, so a key or function
 * belongs to at most one slot.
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
 * Implements the ControllerSettings hooks getView, removeView and setKey; the key-capture state in
 * waitingOnKey, waitingOnKeyCode and waitingKeyDialog is shared between the click handlers, the
 * waiting dialog callback and setKey.
 */
public class ControllerMapSettings extends ControllerSettings {

    /**
     * Cached inflated layout; null means getView must build it again, which rereads every stored
     * function and key.
     */
    private View inflatedView;
    /**
     * Supplies the inflater, preferences helper, main-thread handler, context and dialog manager
     * used throughout; every read and write of a mapping goes through its preferences helper.
     */
    private final ModulesController modulesController;
    /**
     * Parent passed to the inflater for layout parameters; the view is not attached to it here,
     * but removeView detaches the cached view from it.
     */
    private final ViewGroup toAttachView;

    /**
     * No inflation happens here; labels and listeners exist only after the first getView call.
     */
    public ControllerMapSettings(ModulesController modulesController, ViewGroup toAttachView) {
        this.modulesController = modulesController;
        this.toAttachView = toAttachView;
    }

    @Override
    public void removeView() {
        // Does nothing when getView was never called or the view was already removed.
        if (inflatedView != null) {
            toAttachView.removeView(inflatedView);
            // Dropping the cache makes the next getView inflate a fresh layout with labels read
            // again from preferences.
            inflatedView = null;
        }
    }

    /**
     * Slot 1 labels: the action text shows the function name and the key text shows the key name
     * or "Not Set". All sixteen label fields stay null until getView runs, and the dialog and key
     * callbacks write to them.
     */
    private AppCompatTextView function1_action_text;
    private AppCompatTextView function1_key_text;

    /**
     * Slot 2 labels, reset to "Not Set" by the other slots' handlers when they take slot 2's
     * function or key.
     */
    private AppCompatTextView function2_action_text;
    private AppCompatTextView function2_key_text;

    /**
     * Slot 3 labels, found in getView by the function3 view ids.
     */
    private AppCompatTextView function3_action_text;
    private AppCompatTextView function3_key_text;

    /**
     * Slot 4 labels, found in getView by the function4 view ids.
     */
    private AppCompatTextView function4_action_text;
    private AppCompatTextView function4_key_text;

    /**
     * Slot 5 labels, found in getView by the function5 view ids.
     */
    private AppCompatTextView function5_action_text;
    private AppCompatTextView function5_key_text;

    /**
     * Slot 6 labels, found in getView by the function6 view ids.
     */
    private AppCompatTextView function6_action_text;
    private AppCompatTextView function6_key_text;

    /**
     * Slot 7 labels, found in getView by the function7 view ids.
     */
    private AppCompatTextView function7_action_text;
    private AppCompatTextView function7_key_text;

    /**
     * Slot 8 labels, found in getView by the function8 view ids.
     */
    private AppCompatTextView function8_action_text;
    private AppCompatTextView function8_key_text;



    /**
     * Maps a stored function code from 0 to 16 to its display label. The order matches
     * selectionList in showSelectionDialog, so a list index saved by the dialog shows here under
     * the same label; for example, code 7 gives "Zoom In".
     */
    public static String getMapFunctionName(int action) {
        switch (action) {
            case 0:
                return "Not Set";
            case 1:
                return "Pan Map Left";
            case 2:
                return "Pan Map Right";
            case 3:
                return "Pan Map Down";
            case 4:
                return "Pan Map Up";
            case 5:
                return "Follow Toggle";
            case 6:
                return "Online Layer";
            case 7:
                return "Zoom In";
            case 8:
                return "Zoom Out";
            case 9:
                return "Recorder Toggle";
            case 10:
                return "Quick Save Location";
            case 11:
                return "Touch Toggle";
            case 12:
                return "Voice Toggle";
            case 13:
                return "Dark / Light Map";
            case 14:
                return "Recorder Add Waypoint";
            case 15:
                return "Recorder New Track";
            case 16:
                return "Toggle Auto Zoom";
        }
        // Negative codes and codes above 16 fall through the switch and read as "Not Set", the
        // same label as code 0.
        return "Not Set";
    }

    @Override
    public View getView() {
        // Builds the layout only on the first call or after removeView; later calls return the
        // same view without rereading preferences.
        if (inflatedView == null) {
            // Passing false for attachToRoot lets toAttachView supply layout parameters without
            // adding the view to it, so the caller decides when to attach it.
            inflatedView = modulesController.getInflater().inflate(R.layout.controller_settings_map, toAttachView, false);


            function1_action_text = inflatedView.findViewById(R.id.function1_action_text);
            // The label reflects the stored function code at inflate time; later changes update it
            // through showSelectionDialog.
            function1_action_text.setText(getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc1()));

            function1_key_text = inflatedView.findViewById(R.id.function1_key_text);
            // A stored key of 0 means no key is assigned, so it shows "Not Set" and skips
            // getKeyName; any nonzero code is shown by name.
            if (modulesController.getPreferencesHelper().getControllerMapKey1() == 0) {
                function1_key_text.setText("Not Set");
            } else {
                function1_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMapKey1()));
            }

            {
                // The braces scope action_button and key_button, so each slot can reuse those
                // local names.
                ConstraintLayout action_button = inflatedView.findViewById(R.id.function1_action_button);
                // The click runs Animate.buttonPressCallback with the button and a task; that task
                // posts the dialog work to the main-thread handler and does not run it inline.
                action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // The current function is read when the button is clicked, not when the view
                    // is inflated, so the dialog preselects the latest stored value even after
                    // another slot's choice reset this one to 0.
                    showSelectionDialog(function1_action_text, "ControllerMapFunc1", modulesController.getPreferencesHelper().getControllerMapFunc1());
                }), action_button));
            }
            {
                ConstraintLayout key_button = inflatedView.findViewById(R.id.function1_key_button);
                key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // The slot number must be set before showWaitingKeyPress, because both setKey
                    // and the dialog's disable branch use waitingOnKeyCode to choose which slot to
                    // change.
                    waitingOnKeyCode = 1;
                    waitingOnKey = true;
                    // showWaitingKeyPress briefly clears waitingOnKey while it closes an older
                    // dialog, then sets it again, so this slot is still the one waiting
                    // afterwards.
                    showWaitingKeyPress();
                }), key_button));
            }

            // Slot 2 follows slot 1's pattern, reading getControllerMapFunc2 and
            // getControllerMapKey2.
            function2_action_text = inflatedView.findViewById(R.id.function2_action_text);
            function2_action_text.setText(getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc2()));

            function2_key_text = inflatedView.findViewById(R.id.function2_key_text);
            if (modulesController.getPreferencesHelper().getControllerMapKey2() == 0) {
                function2_key_text.setText("Not Set");
            } else {
                function2_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMapKey2()));
            }

            {
                ConstraintLayout action_button = inflatedView.findViewById(R.id.function2_action_button);
                action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // The key name "ControllerMapFunc2" passed here is also the string the dialog
                    // compares to skip slot 2 during its duplicate clearing.
                    showSelectionDialog(function2_action_text, "ControllerMapFunc2", modulesController.getPreferencesHelper().getControllerMapFunc2());
                }), action_button));
            }
            {
                ConstraintLayout key_button = inflatedView.findViewById(R.id.function2_key_button);
                key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // Tag 2 sends a captured key to setControllerMapKey2 and a disable press to
                    // clearing key 2.
                    waitingOnKeyCode = 2;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                }), key_button));
            }

            // Slot 3 uses the same wiring with getControllerMapFunc3 and getControllerMapKey3.
            function3_action_text = inflatedView.findViewById(R.id.function3_action_text);
            function3_action_text.setText(getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc3()));

            function3_key_text = inflatedView.findViewById(R.id.function3_key_text);
            if (modulesController.getPreferencesHelper().getControllerMapKey3() == 0) {
                function3_key_text.setText("Not Set");
            } else {
                function3_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMapKey3()));
            }

            {
                ConstraintLayout action_button = inflatedView.findViewById(R.id.function3_action_button);
                action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    showSelectionDialog(function3_action_text, "ControllerMapFunc3", modulesController.getPreferencesHelper().getControllerMapFunc3());
                }), action_button));
            }
            {
                ConstraintLayout key_button = inflatedView.findViewById(R.id.function3_key_button);
                key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // Tag 3 selects slot 3 in setKey and in the disable branch.
                    waitingOnKeyCode = 3;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                }), key_button));
            }

            // Slot 4 uses the same wiring with getControllerMapFunc4 and getControllerMapKey4.
            function4_action_text = inflatedView.findViewById(R.id.function4_action_text);
            function4_action_text.setText(getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc4()));

            function4_key_text = inflatedView.findViewById(R.id.function4_key_text);
            if (modulesController.getPreferencesHelper().getControllerMapKey4() == 0) {
                function4_key_text.setText("Not Set");
            } else {
                function4_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMapKey4()));
            }

            {
                ConstraintLayout action_button = inflatedView.findViewById(R.id.function4_action_button);
                action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    showSelectionDialog(function4_action_text, "ControllerMapFunc4", modulesController.getPreferencesHelper().getControllerMapFunc4());
                }), action_button));
            }
            {
                ConstraintLayout key_button = inflatedView.findViewById(R.id.function4_key_button);
                key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // Tag 4 selects slot 4 in setKey and in the disable branch.
                    waitingOnKeyCode = 4;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                }), key_button));
            }

            // Slot 5 uses the same wiring with getControllerMapFunc5 and getControllerMapKey5.
            function5_action_text = inflatedView.findViewById(R.id.function5_action_text);
            function5_action_text.setText(getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc5()));

            function5_key_text = inflatedView.findViewById(R.id.function5_key_text);
            if (modulesController.getPreferencesHelper().getControllerMapKey5() == 0) {
                function5_key_text.setText("Not Set");
            } else {
                function5_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMapKey5()));
            }

            {
                ConstraintLayout action_button = inflatedView.findViewById(R.id.function5_action_button);
                action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    showSelectionDialog(function5_action_text, "ControllerMapFunc5", modulesController.getPreferencesHelper().getControllerMapFunc5());
                }), action_button));
            }
            {
                ConstraintLayout key_button = inflatedView.findViewById(R.id.function5_key_button);
                key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // Tag 5 selects slot 5 in setKey and in the disable branch.
                    waitingOnKeyCode = 5;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                }), key_button));
            }

            // Slot 6 uses the same wiring with getControllerMapFunc6 and getControllerMapKey6.
            function6_action_text = inflatedView.findViewById(R.id.function6_action_text);
            function6_action_text.setText(getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc6()));

            function6_key_text = inflatedView.findViewById(R.id.function6_key_text);
            if (modulesController.getPreferencesHelper().getControllerMapKey6() == 0) {
                function6_key_text.setText("Not Set");
            } else {
                function6_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMapKey6()));
            }

            {
                ConstraintLayout action_button = inflatedView.findViewById(R.id.function6_action_button);
                action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    showSelectionDialog(function6_action_text, "ControllerMapFunc6", modulesController.getPreferencesHelper().getControllerMapFunc6());
                }), action_button));
            }
            {
                ConstraintLayout key_button = inflatedView.findViewById(R.id.function6_key_button);
                key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // Tag 6 selects slot 6 in setKey and in the disable branch.
                    waitingOnKeyCode = 6;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                }), key_button));
            }

            // Slot 7 uses the same wiring with getControllerMapFunc7 and getControllerMapKey7.
            function7_action_text = inflatedView.findViewById(R.id.function7_action_text);
            function7_action_text.setText(getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc7()));

            function7_key_text = inflatedView.findViewById(R.id.function7_key_text);
            if (modulesController.getPreferencesHelper().getControllerMapKey7() == 0) {
                function7_key_text.setText("Not Set");
            } else {
                function7_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMapKey7()));
            }

            {
                ConstraintLayout action_button = inflatedView.findViewById(R.id.function7_action_button);
                action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    showSelectionDialog(function7_action_text, "ControllerMapFunc7", modulesController.getPreferencesHelper().getControllerMapFunc7());
                }), action_button));
            }
            {
                ConstraintLayout key_button = inflatedView.findViewById(R.id.function7_key_button);
                key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // Tag 7 selects slot 7 in setKey and in the disable branch.
                    waitingOnKeyCode = 7;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                }), key_button));
            }

            // Slot 8, the last slot, uses the same wiring with getControllerMapFunc8 and
            // getControllerMapKey8.
            function8_action_text = inflatedView.findViewById(R.id.function8_action_text);
            function8_action_text.setText(getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc8()));

            function8_key_text = inflatedView.findViewById(R.id.function8_key_text);
            if (modulesController.getPreferencesHelper().getControllerMapKey8() == 0) {
                function8_key_text.setText("Not Set");
            } else {
                function8_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerMapKey8()));
            }

            {
                ConstraintLayout action_button = inflatedView.findViewById(R.id.function8_action_button);
                action_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    showSelectionDialog(function8_action_text, "ControllerMapFunc8", modulesController.getPreferencesHelper().getControllerMapFunc8());
                }), action_button));
            }
            {
                ConstraintLayout key_button = inflatedView.findViewById(R.id.function8_key_button);
                key_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    // Tag 8 selects slot 8; waitingOnKeyCode keeps its last value after capture
                    // finishes until another key button sets it.
                    waitingOnKeyCode = 8;
                    waitingOnKey = true;
                    showWaitingKeyPress();
                }), key_button));
            }
        }
        // Returns the cached view, whether it was just built or built earlier.
        return inflatedView;
    }

    /**
     * Opens a single-choice list of the seventeen functions for one slot. toUpdate is that slot's
     * action label, preference is its stored key name, and current is the code to preselect. One
     * tap saves the choice, updates the label, releases the same function from the other slots and
     * closes the list.
     */
    private void showSelectionDialog(AppCompatTextView toUpdate, String preference, int current) {
        AlertDialog.Builder builder = new AlertDialog.Builder(modulesController.getContext());
        builder.setTitle("Select Function");

        // The position of each entry is the stored function code, and it must stay in step with
        // getMapFunctionName; inserting an entry in the middle would shift every code already
        // saved.
        final String[] selectionList = new String[]{
                "Not Set",
                "Pan Map Left",
                "Pan Map Right",
                "Pan Map Down",
                "Pan Map Up",
                "Follow Toggle",
                "Online Layer",
                "Zoom In",
                "Zoom Out",
                "Recorder Toggle",
                "Quick Save Location",
                "Touch Toggle",
                "Voice Toggle",
                "Dark / Light Map",
                "Recorder Add Waypoint",
                "Recorder New Track",
                "Toggle Auto Zoom"
        };

        // current is used as the checked index, so a stored code of 7 preselects "Zoom In"; the
        // listener gets the tapped index i as the new code.
        builder.setSingleChoiceItems(selectionList, current, (di, i) -> {
            // Writes through the profile's editor under the given key name, not through a
            // setControllerMapFuncN method, which is why the checks below must skip the slot whose
            // name matches preference.
            modulesController.getPreferencesHelper().getPreferencesProfile().edit().putInt(preference, i).apply();
            //Update the text
            toUpdate.setText(getMapFunctionName(i));

            //If preference not function 1 and function 1 is same reset function 1
            if (!preference.equals("ControllerMapFunc1")) {
                // For example, if function 3 is being set to 7 ("Zoom In") while function 1
                // already holds 7, function 1 is reset to 0 and its label shows "Not Set".
                // Choosing 0 leaves the other slots unchanged, because resetting 0 to 0 changes
                // nothing.
                if (modulesController.getPreferencesHelper().getControllerMapFunc1() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc1(0);
                    function1_action_text.setText(getMapFunctionName(0));
                }
            }

            // Each block below applies the same rule to one slot: skip the slot being edited, and
            // clear any other slot that holds code i.
            if (!preference.equals("ControllerMapFunc2")) {
                if (modulesController.getPreferencesHelper().getControllerMapFunc2() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc2(0);
                    function2_action_text.setText(getMapFunctionName(0));
                }
            }

            if (!preference.equals("ControllerMapFunc3")) {
                if (modulesController.getPreferencesHelper().getControllerMapFunc3() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc3(0);
                    function3_action_text.setText(getMapFunctionName(0));
                }
            }

            if (!preference.equals("ControllerMapFunc3")) {
                if (modulesController.getPreferencesHelper().getControllerMapFunc3() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc3(0);
                    function3_action_text.setText(getMapFunctionName(0));
                }
            }

            // Slot 4 is released when it holds the code just chosen for a different slot.
            if (!preference.equals("ControllerMapFunc4")) {
                if (modulesController.getPreferencesHelper().getControllerMapFunc4() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc4(0);
                    function4_action_text.setText(getMapFunctionName(0));
                }
            }

            // Slot 5 is released when it holds the code just chosen for a different slot.
            if (!preference.equals("ControllerMapFunc5")) {
                if (modulesController.getPreferencesHelper().getControllerMapFunc5() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc5(0);
                    function5_action_text.setText(getMapFunctionName(0));
                }
            }

            // Slot 6 is released when it holds the code just chosen for a different slot.
            if (!preference.equals("ControllerMapFunc6")) {
                if (modulesController.getPreferencesHelper().getControllerMapFunc6() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc6(0);
                    function6_action_text.setText(getMapFunctionName(0));
                }
            }

            // Slot 7 is released when it holds the code just chosen for a different slot.
            if (!preference.equals("ControllerMapFunc7")) {
                if (modulesController.getPreferencesHelper().getControllerMapFunc7() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc7(0);
                    function7_action_text.setText(getMapFunctionName(0));
                }
            }

            // Slot 8, the last check, is released when it holds the code just chosen for a
            // different slot.
            if (!preference.equals("ControllerMapFunc8")) {
                if (modulesController.getPreferencesHelper().getControllerMapFunc8() == i) {
                    modulesController.getPreferencesHelper().setControllerMapFunc8(0);
                    function8_action_text.setText(getMapFunctionName(0));
                }
            }
            // The list closes right after the first tap, so there is no confirm step; the choice
            // is already saved by this point.
            di.dismiss();
        });

        // Cancel only closes the dialog; nothing is written, and the previously stored function
        // stays.
        builder.setNegativeButton("Cancel", (of, ot) -> {
        });

        builder.create().show();
    }

    /**
     * The currently shown key-wait dialog, or null when none is open; each path that closes it
     * also sets it to null.
     */
    private DMDDialog waitingKeyDialog = null;
    /**
     * When true, the next setKey call is taken as the key for slot waitingOnKeyCode; when false,
     * setKey does nothing.
     */
    private boolean waitingOnKey = false;
    /**
     * Slot number from 1 to 8 chosen by the last key button pressed; 0 only before any key button
     * is used, and then neither setKey nor the disable branch matches a slot.
     */
    private int waitingOnKeyCode = 0;

    /**
     * Opens a two-button dialog asking for a controller key and arms key capture. It closes any
     * dialog already open so only one is tracked. The dialog's buttons can clear the slot's key or
     * cancel, and a key arriving in setKey closes it instead.
     */
    private void showWaitingKeyPress() {
        // Closing the old dialog first keeps a second tap from leaving an untracked dialog open.
        if (waitingKeyDialog != null) {
            waitingOnKey = false;
            waitingKeyDialog.close();
            waitingKeyDialog = null;
        }

        // Handles the dialog output: every result stops capture and closes the dialog, and only
        // the disable label also clears the waiting slot's key.
        dialogOutput control = s -> {
            // Capture ends before anything else, so a key arriving after either button press is
            // ignored by setKey.
            waitingOnKey = false;
            if (waitingKeyDialog != null) {
                waitingKeyDialog.close();
                waitingKeyDialog = null;
            }

            // The result string is compared with the same resource string used as the dialog's
            // first button label, which marks a disable press; any other string, such as the
            // cancel label, changes no mapping.
            if (s.equals(modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable))) {

                // Disabling stores key 0, which getView later shows as "Not Set"; a
                // waitingOnKeyCode outside 1 to 8 clears nothing.
                if (waitingOnKeyCode == 1) {
                    modulesController.getPreferencesHelper().setControllerMapKey1(0);
                    function1_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 2) {
                    modulesController.getPreferencesHelper().setControllerMapKey2(0);
                    function2_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 3) {
                    modulesController.getPreferencesHelper().setControllerMapKey3(0);
                    function3_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 4) {
                    modulesController.getPreferencesHelper().setControllerMapKey4(0);
                    function4_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 5) {
                    modulesController.getPreferencesHelper().setControllerMapKey5(0);
                    function5_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 6) {
                    modulesController.getPreferencesHelper().setControllerMapKey6(0);
                    function6_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 7) {
                    modulesController.getPreferencesHelper().setControllerMapKey7(0);
                    function7_key_text.setText("Not Set");
                } else if (waitingOnKeyCode == 8) {
                    modulesController.getPreferencesHelper().setControllerMapKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }
        };

        // The first button text is the disable label that control checks for, and the second is
        // the cancel label.
        waitingKeyDialog = modulesController.getDialogManager().twoButtonDialog(control,
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_title),
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_message),
                modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable),
                modulesController.getContext().getString(R.string.cancel),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_tap_key),
                true);

        waitingKeyDialog.setProgress(-1);
        // This line is needed because the cleanup above may have set waitingOnKey to false while
        // closing an earlier dialog; without it, a second key-button tap would leave capture off.
        waitingOnKey = true;

    }

    /**
     * Receives a controller key code and uses it only while a capture is armed. It stores the key
     * in slot waitingOnKeyCode, shows its name, and then clears the same key from every other
     * slot. When no capture is armed, the key is ignored.
     */
    @Override
    public void setKey(int key) {
        if (waitingOnKey) {
            // The flag and dialog are cleared before any preference write, so one armed capture
            // accepts only one key.
            waitingOnKey = false;
            waitingKeyDialog.close();
            waitingKeyDialog = null;
            // For example, with key 42 arriving for slot 1 while slot 4 already holds 42, slot 1
            // becomes 42 and slot 4 becomes 0 with "Not Set". Slots holding other keys stay
            // unchanged.
            if (waitingOnKeyCode == 1) {
                modulesController.getPreferencesHelper().setControllerMapKey1(key);
                // getKeyName is called without checking for 0 here, unlike in getView.
                function1_key_text.setText(RemoteControllerManager.getKeyName(key));

                //Check if key assigned to other functions
                if (modulesController.getPreferencesHelper().getControllerMapKey2() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerMapKey3() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey3(0);
                    function3_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey4() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey4(0);
                    function4_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey5() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey5(0);
                    function5_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey6() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey6(0);
                    function6_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey7() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey7(0);
                    function7_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey8() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey8(0);
                    function8_key_text.setText("Not Set");
                }

            } else if (waitingOnKeyCode == 2) {
                // Slot 2 takes the key, and slots 1 and 3 to 8 are cleared if they hold it.
                modulesController.getPreferencesHelper().setControllerMapKey2(key);
                function2_key_text.setText(RemoteControllerManager.getKeyName(key));

                //Check if key assigned to other functions
                if (modulesController.getPreferencesHelper().getControllerMapKey1() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerMapKey3() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey3(0);
                    function3_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey4() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey4(0);
                    function4_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey5() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey5(0);
                    function5_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey6() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey6(0);
                    function6_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey7() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey7(0);
                    function7_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey8() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 3) {
                // Slot 3 takes the key, and slots 1, 2 and 4 to 8 are cleared if they hold it.
                modulesController.getPreferencesHelper().setControllerMapKey3(key);
                function3_key_text.setText(RemoteControllerManager.getKeyName(key));

                //Check if key assigned to other functions
                if (modulesController.getPreferencesHelper().getControllerMapKey1() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerMapKey2() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey2(0);
                    function2_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey4() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey4(0);
                    function4_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey5() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey5(0);
                    function5_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey6() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey6(0);
                    function6_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey7() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey7(0);
                    function7_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey8() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 4) {
                // Slot 4 takes the key, and slots 1 to 3 and 5 to 8 are cleared if they hold it.
                modulesController.getPreferencesHelper().setControllerMapKey4(key);
                function4_key_text.setText(RemoteControllerManager.getKeyName(key));


                if (modulesController.getPreferencesHelper().getControllerMapKey1() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerMapKey2() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey2(0);
                    function2_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey3() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey3(0);
                    function3_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey5() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey5(0);
                    function5_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey6() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey6(0);
                    function6_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey7() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey7(0);
                    function7_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey8() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 5) {
                // Slot 5 takes the key, and slots 1 to 4 and 6 to 8 are cleared if they hold it.
                modulesController.getPreferencesHelper().setControllerMapKey5(key);
                function5_key_text.setText(RemoteControllerManager.getKeyName(key));

                if (modulesController.getPreferencesHelper().getControllerMapKey1() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerMapKey2() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey2(0);
                    function2_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey3() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey3(0);
                    function3_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey4() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey4(0);
                    function4_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey6() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey6(0);
                    function6_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey7() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey7(0);
                    function7_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey8() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 6) {
                // Slot 6 takes the key, and slots 1 to 5, 7 and 8 are cleared if they hold it.
                modulesController.getPreferencesHelper().setControllerMapKey6(key);
                function6_key_text.setText(RemoteControllerManager.getKeyName(key));


                if (modulesController.getPreferencesHelper().getControllerMapKey1() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerMapKey2() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey2(0);
                    function2_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey3() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey3(0);
                    function3_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey4() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey4(0);
                    function4_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey5() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey5(0);
                    function5_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey7() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey7(0);
                    function7_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey8() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 7) {
                // Slot 7 takes the key, and slots 1 to 6 and 8 are cleared if they hold it.
                modulesController.getPreferencesHelper().setControllerMapKey7(key);
                function7_key_text.setText(RemoteControllerManager.getKeyName(key));


                if (modulesController.getPreferencesHelper().getControllerMapKey1() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerMapKey2() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey2(0);
                    function2_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey3() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey3(0);
                    function3_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey4() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey4(0);
                    function4_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey5() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey5(0);
                    function5_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey6() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey6(0);
                    function6_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey8() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey8(0);
                    function8_key_text.setText("Not Set");
                }
            } else if (waitingOnKeyCode == 8) {
                // Slot 8 takes the key, and slots 1 to 7 are cleared if they hold it; a
                // waitingOnKeyCode outside 1 to 8 matches no branch, so the key is dropped even
                // though capture has already ended.
                modulesController.getPreferencesHelper().setControllerMapKey8(key);
                function8_key_text.setText(RemoteControllerManager.getKeyName(key));


                if (modulesController.getPreferencesHelper().getControllerMapKey1() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if (modulesController.getPreferencesHelper().getControllerMapKey2() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey2(0);
                    function2_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey3() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey3(0);
                    function3_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey4() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey4(0);
                    function4_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey5() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey5(0);
                    function5_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey6() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey6(0);
                    function6_key_text.setText("Not Set");
                }

                if (modulesController.getPreferencesHelper().getControllerMapKey7() == key) {
                    modulesController.getPreferencesHelper().setControllerMapKey7(0);
                    function7_key_text.setText("Not Set");
                }
            }
        }
    }
}
