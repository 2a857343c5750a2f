/*
 * Queues DMDDialog wrappers over one attach view and shows them one at a time. Each factory method
 * builds a dialog input with the matching type's create, wraps it and appends it to the list. This
 * manager shows only index 0; when a dialog closes it leaves the list and the next one is shown.
 * Remote controller keys go to the front dialog, except button_2 and its long press, which close
 * it. clearAll closes the dialogs from the back, empties the attach view and resets the list to
 * null.
 */
package com.renvaren.dmd2launcher.Dialogs;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutPutButtonsAndText;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutputLogin;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutputRegister;
import com.renvaren.dmd2launcher.Dialogs.types.auto_planner;
import com.renvaren.dmd2launcher.Dialogs.types.coordinateInsert;
import com.renvaren.dmd2launcher.Dialogs.types.dual_button;
import com.renvaren.dmd2launcher.Dialogs.types.grid_selection;
import com.renvaren.dmd2launcher.Dialogs.types.hub_register;
import com.renvaren.dmd2launcher.Dialogs.types.input_always_return_value;
import com.renvaren.dmd2launcher.Dialogs.types.input_always_return_value_threebutton;
import com.renvaren.dmd2launcher.Dialogs.types.input_two_button;
import com.renvaren.dmd2launcher.Dialogs.types.login;
import com.renvaren.dmd2launcher.Dialogs.types.profile;
import com.renvaren.dmd2launcher.Dialogs.types.progress_one_button;
import com.renvaren.dmd2launcher.Dialogs.types.single_button;
import com.renvaren.dmd2launcher.Dialogs.types.tag_selection;
import com.renvaren.dmd2launcher.Dialogs.types.triple_button;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DialogManager
{
    private final LayoutInflater inflater;
    /**
     * Passed to every dialog type's create as the view to attach to, and emptied of all children
     * by clearAll.
     */
    private final ConstraintLayout viewToAttach;
    /**
     * Queue in show order, with index 0 as the dialog on screen; null before first use and again
     * after clearAll.
     */
    private List<DMDDialog> dialogsList;

    public List<DMDDialog> getDialogsList() {
        // Creates the list on demand so callers never get null; the live list is returned, so
        // changes made by callers change the queue.
        if (dialogsList == null)
        {
            dialogsList = new ArrayList<>();
        }
        return dialogsList;
    }

    public DialogManager(LayoutInflater inflater, ConstraintLayout viewToAttach)
    {
        this.inflater = inflater;
        this.viewToAttach = viewToAttach;
    }

    private void addDialog(DMDDialog dialog)
    {
        if (dialogsList == null)
        {
            dialogsList = new ArrayList<>();
        }
        // A dialog already queued is not added twice.
        if (!dialogsList.contains(dialog))
        {
            dialogsList.add(dialog);
            // Only the first entry is shown at once; later ones wait. With two queued, the second
            // appears when the first's close reaches closeDialog and showIfNotEmpty runs.
            if (dialogsList.size() == 1)
            {
                showIfNotEmpty();
            }
        }
    }

    public void closeDialog(DMDDialog dialog)
    {
        // Does nothing on an empty or null list, e.g. after clearAll.
        if (dialogsList != null && !dialogsList.isEmpty())
        {

            if (dialog != null)
            {
                if (!dialog.getIsClosed())
                {
                    // close marks the dialog closed and calls back into this method. That inner
                    // call removes it and shows the next dialog, so the remove and show that
                    // follow here find nothing more to do.
                    dialog.close();
                }
                dialogsList.remove(dialog);
                // Closing a dialog behind the front leaves the front dialog as it is, because show
                // does nothing on a dialog already shown.
                showIfNotEmpty();
            }

        }
    }

    private void showIfNotEmpty()
    {
        if (dialogsList != null && !dialogsList.isEmpty())
        {
            // DMDDialog.show does nothing once shown, so repeated calls do not show the front
            // dialog twice.
            dialogsList.get(0).show();
        }
    }

    public void SendControllerData(RemoteControllerKeys.controllerKeyTypes data)
    {
        // Keys are dropped when nothing is queued.
        if (dialogsList!=null && !dialogsList.isEmpty())
        {
            // button_2 and button_2_long close the front dialog instead of reaching it; its close
            // calls closeDialog, which shows the next queued dialog.
            if (data == RemoteControllerKeys.controllerKeyTypes.button_2 || data == RemoteControllerKeys.controllerKeyTypes.button_2_long)
            {
                dialogsList.get(0).close();
            }
            else
            {
                // Every other key goes only to the front dialog; queued ones receive nothing.
                dialogsList.get(0).sendControllerData(data);
            }
        }
    }

    /**
     * Each factory builds the input, wraps it and queues it. The wrapper is returned even when it
     * waits behind others, and setMessage, setProgress and the button calls already reach its
     * input then.
     */
    public DMDDialog oneButtonDialog(dialogOutput dialogOutput, String title, String message, String button1, Drawable icon, boolean darkBackground) {
        dialogInput input = single_button.create(inflater, dialogOutput, viewToAttach, title, message, button1, icon, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog twoButtonDialog(dialogOutput dialogOutput, String title, String message, String button1, String button2, Drawable icon, boolean darkBackground) {
        dialogInput input = dual_button.create(inflater, dialogOutput, viewToAttach, title, message, button1, button2, icon, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog gridSelectionDialog(grid_selection.GridSelectionOutput dialogOutput,
                                         String title,
                                         String button2,
                                         List<grid_selection.GridItem> items,
                                         Set<String> preselectedIds,
                                         boolean darkBackground) {
        // Defaults: no preselected main id, main selection off, boolean mode off.
        return gridSelectionDialog(dialogOutput, title, button2, items, preselectedIds, null, false, false, darkBackground);
    }

    public DMDDialog gridSelectionDialog(grid_selection.GridSelectionOutput dialogOutput,
                                         String title,
                                         String button2,
                                         List<grid_selection.GridItem> items,
                                         Set<String> preselectedIds,
                                         String preselectedMainId,
                                         boolean allowSelectMain,
                                         boolean isBooleanMode,
                                         boolean darkBackground) {
        dialogInput input = grid_selection.create(inflater, dialogOutput, viewToAttach, title, button2, items, preselectedIds, preselectedMainId, allowSelectMain, isBooleanMode, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this, input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog autoPlannerDialog(auto_planner.AutoPlannerOutput dialogOutput,
                                       String title,
                                       String button1,
                                       String button2,
                                       String button3,
                                       auto_planner.AutoPlanConfig initialConfig,
                                       boolean darkBackground) {
        dialogInput input = auto_planner.create(inflater, dialogOutput, viewToAttach, title, button1, button2, button3, initialConfig, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this, input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog tagSelectionDialog(tag_selection.TagSelectionOutput dialogOutput,
                                        String title,
                                        String button2,
                                        List<String> tags,
                                        Set<String> preselectedTags,
                                        String addButtonText,
                                        boolean darkBackground) {
        // allowMultiplePreselection defaults to false.
        return tagSelectionDialog(dialogOutput, title, button2, tags, preselectedTags, addButtonText, false, darkBackground);
    }

    public DMDDialog tagSelectionDialog(tag_selection.TagSelectionOutput dialogOutput,
                                        String title,
                                        String button2,
                                        List<String> tags,
                                        Set<String> preselectedTags,
                                        String addButtonText,
                                        boolean allowMultiplePreselection,
                                        boolean darkBackground) {
        dialogInput input = tag_selection.create(inflater, dialogOutput, viewToAttach, title, button2, tags, preselectedTags, addButtonText, allowMultiplePreselection, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this, input);
        addDialog(dmdDialog);
        return dmdDialog;
    }


    public DMDDialog threeButtonDialog(dialogOutput dialogOutput, String Url, String title, String message, String button1, String button2, String button3, Drawable icon, boolean darkBackground) {
        // Url goes straight to triple_button.create; the overload below passes null for it.
        dialogInput input = triple_button.create(inflater, dialogOutput, viewToAttach, Url, title, message, button1, button2, button3, icon, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog threeButtonDialog(dialogOutput dialogOutput, String title, String message, String button1, String button2, String button3, Drawable icon, boolean darkBackground) {
        dialogInput input = triple_button.create(inflater, dialogOutput, viewToAttach, null, title, message, button1, button2, button3, icon, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog progressOneButtonDialog(dialogOutput dialogOutput, String title, String message, String button1, Drawable icon, boolean darkBackground) {
        dialogInput input = progress_one_button.create(inflater, dialogOutput, viewToAttach, title, message, button1, icon, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog inputTwoButtonDialog(dialogOutput dialogOutput, String title, String message, String text1, String button1, String button2, Drawable icon, boolean numbers, boolean setFromMessage, boolean darkBackground) {
        dialogInput input = input_two_button.create(inflater, dialogOutput, viewToAttach, title, message, text1, button1, button2, icon, numbers, setFromMessage, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }


    public DMDDialog inputTwoButtonTextAndButtonDialog(dialogOutPutButtonsAndText output, String title, String message, String text1, String button1, String button2, Drawable icon, boolean numbers,
                                                       boolean setFromMessage, boolean darkBackground) {
        // Same arguments as inputTwoButtonDialog, but with a dialogOutPutButtonsAndText receiver
        // and built by input_always_return_value.
        dialogInput input = input_always_return_value.create(inflater, output, viewToAttach, title, message, text1, button1, button2, icon, numbers, setFromMessage, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }
    public DMDDialog inputThreeButtonTextAndButtonDialog(dialogOutPutButtonsAndText output, String title, String message, String text1, String button1, String button2, String button3, Drawable icon, boolean numbers, boolean setFromMessage, boolean darkBackground) {
        // Three-button form of the above, built by input_always_return_value_threebutton.
        dialogInput input = input_always_return_value_threebutton.create(inflater, output, viewToAttach, title, message, text1, button1, button2, button3, icon, numbers, setFromMessage, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    /**
     * Unlike the other factories, it takes neither an icon nor darkBackground.
     */
    public DMDDialog coordinateInsertDialog(dialogOutput dialogOutput, String title, String message, String button1, String button2, boolean editingPlannedStop) {
        dialogInput input = coordinateInsert.create(inflater, dialogOutput, viewToAttach, title, message, button1, button2, editingPlannedStop);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }


    public DMDDialog loginDialog(dialogOutputLogin dialogOutput, String title, String message,String button1, String button2, String button3, Drawable icon, boolean darkBackground) {
        dialogInput input = login.create(inflater, dialogOutput, viewToAttach, title, message, button1, button2, button3,icon, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog registerDialog(dialogOutputRegister dialogOutput, String title, String button1, String button3, Drawable icon, boolean darkBackground) {
        // Only the first and third button labels are taken and passed on.
        dialogInput input = hub_register.create(inflater, dialogOutput, viewToAttach, title, button1, button3,icon, darkBackground);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public DMDDialog twoButtonProfileDialog(dialogOutput dialogOutput, String title, String button1, String button2, String button3, boolean darkBackground, String lastProfileName, SharedPreferences homeActivityDefaultSharedPreferences, boolean createNewFromRoot) {
        // All three button labels, the last profile name and the given preferences go to
        // profile.create.
        dialogInput input = profile.create(inflater, dialogOutput, viewToAttach, title, button1, button2, button3, darkBackground, lastProfileName, homeActivityDefaultSharedPreferences, createNewFromRoot);
        DMDDialog dmdDialog = new DMDDialog(this,input);
        addDialog(dmdDialog);
        return dmdDialog;
    }

    public void clearAll()
    {
        // Each stage sits in its own try, so a failure while closing dialogs still lets the view
        // be emptied and the list reset.
        try {
            if (dialogsList != null && !dialogsList.isEmpty()) {
                // Iterates from the back because each close calls closeDialog, which removes that
                // entry. Lower indexes do not shift, and the front dialog stays in front until it
                // closes last, so no queued dialog gets shown while clearing.
                for (int i = dialogsList.size() - 1; i >= 0; i--) {
                    DMDDialog dmdDialog = dialogsList.get(i);
                    if (dmdDialog != null) {
                        try {
                            if (!dmdDialog.getIsClosed()) {
                                dmdDialog.close();
                            }
                        } catch (Exception ignored) {
                            // ignore errors closing individual dialogs
                        }
                    }
                }
                // Drops any entries still left, such as null ones skipped above.
                dialogsList.clear();
            }
        } catch (Exception ignored) {
            // ensure clearAll doesn't throw
        }

        try {
            if (viewToAttach != null) {
                // Removes every child of the attach view, whatever added it.
                viewToAttach.removeAllViews();
            }
        } catch (Exception ignored) {}

        // getDialogsList and addDialog create a new list on next use.
        dialogsList = null;
    }

}
