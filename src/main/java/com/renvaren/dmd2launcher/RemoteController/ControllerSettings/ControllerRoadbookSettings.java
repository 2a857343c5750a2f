/*
 * Builds and manages a settings page that maps eight remote-controller slots, each to a roadbook
 * function and to a physical key. getView inflates the layout once, fills every slot's labels from
 * the stored preferences and wires two buttons per slot: one opens a single-choice function list,
 * the other arms a wait-for-key dialog. Arming records the slot in waitingOnKeyCode and sets
 * waitingOnKey, and the key then arrives through setKey, which stores it and frees any other slot
 * holding the same key. Each change writes the preference and the matching label together, so the
 * screen and the stored values stay in step.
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
 * Roadbook variant of ControllerSettings: the caller shows the page through getView, hides it with
 * removeView and forwards pressed keys to setKey while the page is up.
 */
public class ControllerRoadbookSettings extends ControllerSettings{
    /**
     * Supplies the inflater, preferences helper, context, main-thread handler and dialog manager
     * that every method here uses.
     */
    private final ModulesController modulesController;
    /**
     * Parent group the layout is inflated against; inflation does not attach the view, and
     * removeView takes it back out of this same group.
     */
    private final ViewGroup toAttachView;
    //variables
    private View inflatedView=null;
    /**
     * True only between arming a key capture and its end through setKey or the dialog answer;
     * setKey ignores any key while this is false.
     */
    private boolean waitingOnKey=false;
    /**
     * Slot number from 1 to 8 that the next captured key belongs to. Each key button sets it
     * before showWaitingKeyPress runs, and setKey and the disable answer read it later; it keeps
     * the last slot after the capture ends.
     */
    private int waitingOnKeyCode=0;
    /**
     * The open wait-for-key dialog, or null; kept so it can be closed when a key arrives, when the
     * dialog is answered, or when another capture is armed.
     */
    private DMDDialog waitingKeyDialog=null;

    /**
     * Per-slot labels: an action text shows the function name and a key text shows the key name or
     * "Not Set". They are assigned in getView and are null until it first runs, so the dialogs and
     * setKey depend on getView having been called.
     */
    private AppCompatTextView function1_action_text;
    private AppCompatTextView function1_key_text;
    private AppCompatTextView function2_action_text;
    private AppCompatTextView function2_key_text;
    private AppCompatTextView function3_action_text;
    private AppCompatTextView function3_key_text;
    private AppCompatTextView function4_action_text;
    private AppCompatTextView function4_key_text;
    private AppCompatTextView function5_action_text;
    private AppCompatTextView function5_key_text;
    private AppCompatTextView function6_action_text;
    private AppCompatTextView function6_key_text;
    private AppCompatTextView function7_action_text;
    private AppCompatTextView function7_key_text;
    private AppCompatTextView function8_action_text;
    private AppCompatTextView function8_key_text;

    /**
     * Only stores the two collaborators; no view is created until getView is called.
     */
    public ControllerRoadbookSettings(ModulesController modulesController, ViewGroup toAttach){
        this.modulesController=modulesController;
        this.toAttachView =toAttach;
    }

    /**
     * Detaches the page and drops the cached view, so the next getView inflates a fresh layout and
     * binds every label and listener again. A second call does nothing because of the null check.
     */
    @Override
    public void removeView() {
        if(inflatedView!=null){
            toAttachView.removeView(inflatedView);
            // Clearing the field is what makes getView rebuild; the label fields keep pointing at
            // the removed views until that happens.
            inflatedView=null;
        }
    }

    /**
     * Maps a stored function index to its display label. Index 0 and any value outside 1 to 12
     * give "Not Set", so a cleared or unknown preference reads as unassigned. The order must match
     * the list array in showSelectionDialog, because that dialog stores the picked position as the
     * index: picking "Reset Total" at position 7 stores 7, and this switch turns 7 back into
     * "Reset Total".
     */
    public static String getRbFunctionName(int function){
        switch (function){
            // The default label shares the case 0 branch, so negative and too-large values get the
            // same text as an unset slot.
            case 0:
            default:
                return "Not Set";
            case 1:
                return "Paper Up";
            case 2:
                return "Paper Down";
            case 3:
                return "Increase Total";
            case 4:
                return "Decrease Total";
            case 5:
                return "Increase Partial";
            case 6:
                return "Decrease Partial";
            case 7:
                return "Reset Total";
            case 8:
                return "Reset Partial";
            case 9:
                return "Invert Paper Color";
            case 10:
                return "Touch Toggle";
            case 11:
                return "Play/Pause Odo";
            case 12:
                return "Toggle Mini-Map";
        }
    }
    /**
     * Inflates the page on the first call and hands back the cached view afterwards, so labels and
     * listeners are bound once per inflation. All eight slots repeat the same steps: show the
     * stored function name, show the stored key name or "Not Set" when the key is 0, wire the
     * function button to the selection dialog and wire the key button to the capture dialog.
     */
    @Override
    public View getView() {
        if(inflatedView==null) {
            // attachToRoot is false, so the layout takes the parent's layout parameters without
            // being added to it here.
            inflatedView = modulesController.getInflater().inflate(R.layout.controller_settings_roadbook, toAttachView, false);

            //Button 1
            function1_action_text = inflatedView.findViewById(R.id.function1_action_text);
            // The label is derived from the stored function index through getRbFunctionName, so an
            // out-of-range value shows as "Not Set".
            function1_action_text.setText(getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc1()));
            function1_key_text = inflatedView.findViewById(R.id.function1_key_text);
            // A stored key of 0 means no key is assigned, so it is shown as "Not Set" rather than
            // passed to getKeyName.
            if(modulesController.getPreferencesHelper().getControllerRbKey1()==0){
                function1_key_text.setText("Not Set");
            }else{
                // A non-zero stored key is turned into readable text by
                // RemoteControllerManager.getKeyName.
                function1_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerRbKey1()));
            }
            // Function button for slot 1; it opens the selection dialog for this slot's
            // preference.
            ConstraintLayout btn1=inflatedView.findViewById(R.id.function1_action_button);
            // The dialog work is handed to Animate.buttonPressCallback as a callback and then
            // posted to the main-thread handler, so it runs on that handler rather than inline in
            // the click. The current function is read at press time, so the list always preselects
            // the latest stored value.
            btn1.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // The dialog writes under this name and compares it with the slot names in its
                // duplicate checks, so the string has to stay exactly "ControllerRbFunc1" for slot
                // 1 to be skipped there.
                showSelectionDialog(function1_action_text,"ControllerRbFunc1",modulesController.getPreferencesHelper().getControllerRbFunc1());
            }),btn1));
            // Key button for slot 1; it arms a key capture instead of opening a list.
            ConstraintLayout btn2=inflatedView.findViewById(R.id.function1_key_button);
            btn2.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // The slot number is recorded before showWaitingKeyPress so the later setKey call
                // or disable answer knows which slot to change.
                waitingOnKeyCode=1;
                // showWaitingKeyPress briefly clears this flag while closing any earlier capture
                // dialog and sets it again, so it ends true either way.
                waitingOnKey=true;
                showWaitingKeyPress();
            }),btn2));

            //Button 2
            function2_action_text = inflatedView.findViewById(R.id.function2_action_text);
            // Slot 2 repeats the slot 1 steps with its own views, getters and the preference name
            // "ControllerRbFunc2".
            function2_action_text.setText(getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc2()));
            function2_key_text = inflatedView.findViewById(R.id.function2_key_text);
            // As for slot 1, a key value of 0 is shown as unassigned.
            if(modulesController.getPreferencesHelper().getControllerRbKey2()==0){
                function2_key_text.setText("Not Set");
            }else{
                function2_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerRbKey2()));
            }
            // Selection dialog for slot 2; the name passed must match the "ControllerRbFunc2"
            // check in showSelectionDialog.
            ConstraintLayout btn3=inflatedView.findViewById(R.id.function2_action_button);
            btn3.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                showSelectionDialog(function2_action_text,"ControllerRbFunc2",modulesController.getPreferencesHelper().getControllerRbFunc2());
            }),btn3));
            ConstraintLayout btn4=inflatedView.findViewById(R.id.function2_key_button);
            btn4.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // Slot numbers 1 to 8 set here are the only values setKey and the disable answer
                // branch on.
                waitingOnKeyCode=2;
                waitingOnKey=true;
                showWaitingKeyPress();
            }),btn4));

            //Button 3
            function3_action_text = inflatedView.findViewById(R.id.function3_action_text);
            // Slot 3 follows the same pattern with "ControllerRbFunc3" and slot number 3.
            function3_action_text.setText(getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc3()));
            function3_key_text = inflatedView.findViewById(R.id.function3_key_text);
            if(modulesController.getPreferencesHelper().getControllerRbKey3()==0){
                function3_key_text.setText("Not Set");
            }else{
                function3_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerRbKey3()));
            }
            ConstraintLayout btn5=inflatedView.findViewById(R.id.function3_action_button);
            btn5.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // Current slot 3 function is read at press time and becomes the checked list item.
                showSelectionDialog(function3_action_text,"ControllerRbFunc3",modulesController.getPreferencesHelper().getControllerRbFunc3());
            }),btn5));
            ConstraintLayout btn6=inflatedView.findViewById(R.id.function3_key_button);
            btn6.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // Arms a capture for slot 3.
                waitingOnKeyCode=3;
                waitingOnKey=true;
                showWaitingKeyPress();
            }),btn6));

            //Button 4
            function4_action_text = inflatedView.findViewById(R.id.function4_action_text);
            // Slot 4 follows the same pattern with "ControllerRbFunc4" and slot number 4.
            function4_action_text.setText(getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc4()));
            function4_key_text = inflatedView.findViewById(R.id.function4_key_text);
            if(modulesController.getPreferencesHelper().getControllerRbKey4()==0){
                function4_key_text.setText("Not Set");
            }else{
                function4_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerRbKey4()));
            }
            ConstraintLayout btn7=inflatedView.findViewById(R.id.function4_action_button);
            btn7.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                showSelectionDialog(function4_action_text,"ControllerRbFunc4",modulesController.getPreferencesHelper().getControllerRbFunc4());
            }),btn7));
            ConstraintLayout btn8=inflatedView.findViewById(R.id.function4_key_button);
            btn8.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // Arms a capture for slot 4.
                waitingOnKeyCode=4;
                waitingOnKey=true;
                showWaitingKeyPress();
            }),btn8));

            //Button 5
            function5_action_text = inflatedView.findViewById(R.id.function5_action_text);
            // Slot 5 follows the same pattern with "ControllerRbFunc5" and slot number 5.
            function5_action_text.setText(getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc5()));
            function5_key_text = inflatedView.findViewById(R.id.function5_key_text);
            if(modulesController.getPreferencesHelper().getControllerRbKey5()==0){
                function5_key_text.setText("Not Set");
            }else{
                function5_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerRbKey5()));
            }
            ConstraintLayout btn9=inflatedView.findViewById(R.id.function5_action_button);
            btn9.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                showSelectionDialog(function5_action_text,"ControllerRbFunc5",modulesController.getPreferencesHelper().getControllerRbFunc5());
            }),btn9));
            ConstraintLayout btn10=inflatedView.findViewById(R.id.function5_key_button);
            btn10.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // Arms a capture for slot 5.
                waitingOnKeyCode=5;
                waitingOnKey=true;
                showWaitingKeyPress();
            }),btn10));

            //Button 6
            function6_action_text = inflatedView.findViewById(R.id.function6_action_text);
            // Slot 6 follows the same pattern with "ControllerRbFunc6" and slot number 6.
            function6_action_text.setText(getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc6()));
            function6_key_text = inflatedView.findViewById(R.id.function6_key_text);
            if(modulesController.getPreferencesHelper().getControllerRbKey6()==0){
                function6_key_text.setText("Not Set");
            }else{
                function6_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerRbKey6()));
            }
            ConstraintLayout btn11=inflatedView.findViewById(R.id.function6_action_button);
            btn11.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                showSelectionDialog(function6_action_text,"ControllerRbFunc6",modulesController.getPreferencesHelper().getControllerRbFunc6());
            }),btn11));
            ConstraintLayout btn12=inflatedView.findViewById(R.id.function6_key_button);
            btn12.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // Arms a capture for slot 6.
                waitingOnKeyCode=6;
                waitingOnKey=true;
                showWaitingKeyPress();
            }),btn12));

            //Button 7
            function7_action_text = inflatedView.findViewById(R.id.function7_action_text);
            // Slot 7 follows the same pattern with "ControllerRbFunc7" and slot number 7.
            function7_action_text.setText(getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc7()));
            function7_key_text = inflatedView.findViewById(R.id.function7_key_text);
            if(modulesController.getPreferencesHelper().getControllerRbKey7()==0){
                function7_key_text.setText("Not Set");
            }else{
                function7_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerRbKey7()));
            }
            ConstraintLayout btn13=inflatedView.findViewById(R.id.function7_action_button);
            btn13.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                showSelectionDialog(function7_action_text,"ControllerRbFunc7",modulesController.getPreferencesHelper().getControllerRbFunc7());
            }),btn13));
            ConstraintLayout btn14=inflatedView.findViewById(R.id.function7_key_button);
            btn14.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // Arms a capture for slot 7.
                waitingOnKeyCode=7;
                waitingOnKey=true;
                showWaitingKeyPress();
            }),btn14));

            //Button 8
            function8_action_text = inflatedView.findViewById(R.id.function8_action_text);
            // Slot 8 follows the same pattern with "ControllerRbFunc8" and slot number 8.
            function8_action_text.setText(getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc8()));
            function8_key_text = inflatedView.findViewById(R.id.function8_key_text);
            if(modulesController.getPreferencesHelper().getControllerRbKey8()==0){
                function8_key_text.setText("Not Set");
            }else{
                function8_key_text.setText(RemoteControllerManager.getKeyName(modulesController.getPreferencesHelper().getControllerRbKey8()));
            }
            ConstraintLayout btn15=inflatedView.findViewById(R.id.function8_action_button);
            btn15.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                showSelectionDialog(function8_action_text,"ControllerRbFunc8",modulesController.getPreferencesHelper().getControllerRbFunc8());
            }),btn15));
            ConstraintLayout btn16=inflatedView.findViewById(R.id.function8_key_button);
            btn16.setOnClickListener(v->Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(()->{
                // Arms a capture for slot 8, the highest slot number any branch handles.
                waitingOnKeyCode=8;
                waitingOnKey=true;
                showWaitingKeyPress();
            }),btn16));

        }
        // The same instance comes back on every call until removeView clears it.
        return inflatedView;
    }

    /**
     * Shows the thirteen function labels as a single-choice list with currentSelection checked. A
     * pick stores the position for the given slot, relabels that slot and clears any other slot
     * already using the same function, so each function other than "Not Set" ends up on at most
     * one slot. Nothing is stored if the dialog is cancelled.
     */
    private void showSelectionDialog(AppCompatTextView textView,String preferenceName,int currentSelection){
        AlertDialog.Builder builder = new AlertDialog.Builder(modulesController.getContext());
        builder.setTitle("Select Function");
        // Array positions are the stored function indices and must line up with getRbFunctionName
        // case by case from 0 to 12.
        String[] list = {"Not Set","Paper Up","Paper Down","Increase Total","Decrease Total","Increase Partial","Decrease Partial","Reset Total","Reset Partial",
                "Invert Paper Color","Touch Toggle","Play/Pause Odo","Toggle Mini-Map"};
        // which is the picked position and is stored as is, so it doubles as the function index.
        builder.setSingleChoiceItems(list, currentSelection, (dialog, which) -> {
            // The pick is written under preferenceName before any duplicate check runs, so each
            // check below has to skip this slot by name or it would find its own new value.
            modulesController.getPreferencesHelper().getPreferencesProfile().edit().putInt(preferenceName,which).apply();
            // The edited slot's label is refreshed from the index just stored.
            textView.setText(getRbFunctionName(which));
            // Each block skips the slot being edited and clears another slot holding the same
            // index. Example: slot 3 holds 5 ("Increase Partial") and slot 1 picks 5; slot 1
            // stores 5, the slot 3 check finds 5, sets it to 0 and relabels it "Not Set". Picking
            // 0 also matches slots already at 0 and rewrites them to 0, which changes nothing
            // visible.
            if(!preferenceName.equals("ControllerRbFunc1")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc1()==which){
                    // Clearing goes through the helper's setter rather than the raw editor, and 0
                    // is the index getRbFunctionName shows as "Not Set".
                    modulesController.getPreferencesHelper().setControllerRbFunc1(0);
                    function1_action_text.setText(getRbFunctionName(0));
                }
            }
            if(!preferenceName.equals("ControllerRbFunc2")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc2()==which){
                    modulesController.getPreferencesHelper().setControllerRbFunc2(0);
                    function2_action_text.setText(getRbFunctionName(0));
                }
            }
            if(!preferenceName.equals("ControllerRbFunc3")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc3()==which){
                    modulesController.getPreferencesHelper().setControllerRbFunc3(0);
                    function3_action_text.setText(getRbFunctionName(0));
                }
            }
            if(!preferenceName.equals("ControllerRbFunc3")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc3()==which){
                    modulesController.getPreferencesHelper().setControllerRbFunc3(0);
                    function3_action_text.setText(getRbFunctionName(0));
                }
            }
            if(!preferenceName.equals("ControllerRbFunc4")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc4()==which){
                    modulesController.getPreferencesHelper().setControllerRbFunc4(0);
                    function4_action_text.setText(getRbFunctionName(0));
                }
            }
            if(!preferenceName.equals("ControllerRbFunc5")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc5()==which){
                    modulesController.getPreferencesHelper().setControllerRbFunc5(0);
                    function5_action_text.setText(getRbFunctionName(0));
                }
            }
            if(!preferenceName.equals("ControllerRbFunc6")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc6()==which){
                    modulesController.getPreferencesHelper().setControllerRbFunc6(0);
                    function6_action_text.setText(getRbFunctionName(0));
                }
            }
            if(!preferenceName.equals("ControllerRbFunc7")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc7()==which){
                    modulesController.getPreferencesHelper().setControllerRbFunc7(0);
                    function7_action_text.setText(getRbFunctionName(0));
                }
            }
            if(!preferenceName.equals("ControllerRbFunc8")){
                if(modulesController.getPreferencesHelper().getControllerRbFunc8()==which){
                    modulesController.getPreferencesHelper().setControllerRbFunc8(0);
                    function8_action_text.setText(getRbFunctionName(0));
                }
            }
            // Closing comes after every slot check, so the other labels are already updated when
            // the list goes away.
            dialog.dismiss(); // Dismiss the dialog
        });
        // Cancel needs no work because nothing is written until an item is picked.
        builder.setNegativeButton("Cancel",(dialog, which) -> {

        });
        // The dialog is built and shown at once; no reference is kept, unlike the key-capture
        // dialog.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Arms a key capture for the slot already recorded in waitingOnKeyCode and shows a two-button
     * dialog offering disable and cancel. Any dialog left from an earlier capture is closed first,
     * so only one is tracked at a time. The captured key does not come from this dialog but from
     * setKey while waitingOnKey is true.
     */
    private void showWaitingKeyPress(){
        // Arming again while a dialog is still open replaces it rather than stacking a second one.
        if(waitingKeyDialog!=null){
            waitingOnKey=false;
            waitingKeyDialog.close();
            waitingKeyDialog=null;
        }
        waitingOnKey=true;

        // Runs on either answer: it always ends the capture and closes the dialog, but only the
        // disable answer clears the slot; any other response, such as cancel, leaves the stored
        // key as it was.
        dialogOutput output = response -> {
            waitingOnKey=false;
            // The null check guards against the dialog having already been closed and cleared
            // elsewhere, for example by setKey.
            if(waitingKeyDialog!=null){
                waitingKeyDialog.close();
                waitingKeyDialog=null;
            }
            // The response is compared as text with the disable label, so this string resource and
            // the label passed to twoButtonDialog below must stay the same.
            if(response.equals(modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable))){
                // Clearing stores 0, the value getView shows as "Not Set", for whichever slot was
                // armed.
                if(waitingOnKeyCode==1){
                    modulesController.getPreferencesHelper().setControllerRbKey1(0);
                    function1_key_text.setText("Not Set");
                }else if(waitingOnKeyCode==2){
                    modulesController.getPreferencesHelper().setControllerRbKey2(0);
                    function2_key_text.setText("Not Set");
                }else if(waitingOnKeyCode==3){
                    modulesController.getPreferencesHelper().setControllerRbKey3(0);
                    function3_key_text.setText("Not Set");
                }else if(waitingOnKeyCode==4){
                    modulesController.getPreferencesHelper().setControllerRbKey4(0);
                    function4_key_text.setText("Not Set");
                }else if(waitingOnKeyCode==5){
                    modulesController.getPreferencesHelper().setControllerRbKey5(0);
                    function5_key_text.setText("Not Set");
                }else if(waitingOnKeyCode==6){
                    modulesController.getPreferencesHelper().setControllerRbKey6(0);
                    function6_key_text.setText("Not Set");
                }else if(waitingOnKeyCode==7){
                    modulesController.getPreferencesHelper().setControllerRbKey7(0);
                    function7_key_text.setText("Not Set");
                }else if(waitingOnKeyCode==8){
                    modulesController.getPreferencesHelper().setControllerRbKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }
        };
        // The returned dialog is kept so that setKey, a later capture or the answer callback can
        // close it.
        waitingKeyDialog = modulesController.getDialogManager().twoButtonDialog(output
                ,modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_title)
                ,modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_message)
                ,modulesController.getContext().getString(R.string.controller_setup_settings_waiting_press_disable)
                ,modulesController.getContext().getString(R.string.cancel)
                , AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.global_icon_tap_key),true);
    }

    /**
     * Receives a raw key code and acts only while a capture is armed; otherwise the key is
     * ignored. It ends the capture, stores keyCode on the slot in waitingOnKeyCode, shows its name
     * and clears any other slot holding the same code, so one key drives at most one slot.
     * Example: slot 6 holds key code K and slot 2 captures K; slot 2 stores K, the slot 6 check
     * matches, stores 0 and shows "Not Set". A slot number outside 1 to 8 still ends the capture
     * but stores nothing.
     */
    @Override
    public void setKey(int keyCode) {
        if(waitingOnKey){
            // Clearing the flag first means any further setKey call is ignored until a new capture
            // is armed.
            waitingOnKey=false;
            waitingKeyDialog.close();
            waitingKeyDialog=null;

            // Each branch writes its own slot first and never checks itself, so the new assignment
            // cannot be cleared by its own duplicate check.
            if(waitingOnKeyCode==1){
                modulesController.getPreferencesHelper().setControllerRbKey1(keyCode);
                // The label shows the key name straight away, even if that same code is about to
                // be removed from another slot below.
                function1_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                // The other slots are checked in order; a keyCode of 0 would match every
                // unassigned slot and rewrite it to 0, which leaves it as it was.
                if(modulesController.getPreferencesHelper().getControllerRbKey2()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey3()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey4()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey5()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey6()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey7()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey8()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }else if(waitingOnKeyCode==2){
                // Slot 2 branch: the same steps as slot 1, checking slots 1 and 3 to 8.
                modulesController.getPreferencesHelper().setControllerRbKey2(keyCode);
                function2_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                if(modulesController.getPreferencesHelper().getControllerRbKey1()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey3()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey4()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey5()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey6()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey7()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey8()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }else if(waitingOnKeyCode==3){
                // Slot 3 branch: the same steps, checking slots 1, 2 and 4 to 8.
                modulesController.getPreferencesHelper().setControllerRbKey3(keyCode);
                function3_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                if(modulesController.getPreferencesHelper().getControllerRbKey1()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey2()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey4()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey5()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey6()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey7()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey8()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }else if(waitingOnKeyCode==4){
                // Slot 4 branch: the same steps, checking slots 1 to 3 and 5 to 8.
                modulesController.getPreferencesHelper().setControllerRbKey4(keyCode);
                function4_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                if(modulesController.getPreferencesHelper().getControllerRbKey1()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey2()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey3()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey5()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey6()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey7()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey8()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }else if(waitingOnKeyCode==5){
                // Slot 5 branch: the same steps, checking slots 1 to 4 and 6 to 8.
                modulesController.getPreferencesHelper().setControllerRbKey5(keyCode);
                function5_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                if(modulesController.getPreferencesHelper().getControllerRbKey1()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey2()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey3()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey4()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey6()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey7()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey8()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }else if(waitingOnKeyCode==6){
                // Slot 6 branch: the same steps, checking slots 1 to 5, 7 and 8.
                modulesController.getPreferencesHelper().setControllerRbKey6(keyCode);
                function6_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                if(modulesController.getPreferencesHelper().getControllerRbKey1()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey2()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey3()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey4()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey5()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey7()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey7(0);
                    function7_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey8()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }else if(waitingOnKeyCode==7){
                // Slot 7 branch: the same steps, checking slots 1 to 6 and 8.
                modulesController.getPreferencesHelper().setControllerRbKey7(keyCode);
                function7_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                if(modulesController.getPreferencesHelper().getControllerRbKey1()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey2()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey3()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey4()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey5()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey6()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey8()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey8(0);
                    function8_key_text.setText("Not Set");
                }
            }else if(waitingOnKeyCode==8){
                // Slot 8 branch: the same steps, checking slots 1 to 7.
                modulesController.getPreferencesHelper().setControllerRbKey8(keyCode);
                function8_key_text.setText(RemoteControllerManager.getKeyName(keyCode));
                if(modulesController.getPreferencesHelper().getControllerRbKey1()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey1(0);
                    function1_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey2()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey2(0);
                    function2_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey3()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey3(0);
                    function3_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey4()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey4(0);
                    function4_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey5()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey5(0);
                    function5_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey6()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey6(0);
                    function6_key_text.setText("Not Set");
                }
                if(modulesController.getPreferencesHelper().getControllerRbKey7()==keyCode){
                    modulesController.getPreferencesHelper().setControllerRbKey7(0);
                    function7_key_text.setText("Not Set");
                }
            }
        }
    }
}
