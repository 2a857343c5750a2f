/*
 * Wraps one dialog input and tracks whether it is shown or closed, so DialogManager can queue
 * dialogs and show one at a time. Calls reach the input only while it is non-null; close releases
 * it, after which the forwarding methods do nothing.
 */
package com.renvaren.dmd2launcher.Dialogs;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

public class DMDDialog
{
    private final DialogManager dialogManager;
    private boolean shown = false;
    private  boolean closed = false;
    private dialogInput input;

    public dialogInput getInput() {
        return input;
    }

    public DMDDialog(DialogManager dialogManager, dialogInput input){
        this.dialogManager = dialogManager;
        this.input = input;
    }

    public boolean getIsClosed()
    {
        return closed;
    }

    public void show()
    {
        if (!shown && input!=null)
        {
            final dialogInput dialogInput = getInput();
            dialogInput.show();
            shown = true;
        }
    }


    public void close()
    {
        // The input's closeDialog runs only if it was shown; a queued dialog that never reached
        // the front skips it.
        if (input!=null && shown)
        {
            getInput().closeDialog();
            shown = false;
        }
        input = null;
        // closed is set before the manager is told: DialogManager.closeDialog calls close only on
        // dialogs not yet closed, so this order stops the two calling each other without end.
        closed = true;
        dialogManager.closeDialog(this);

    }

    public void setMessage(String text)
    {
        if (input!=null && text != null)
        {
            getInput().setMessage(text);
        }
    }

    public void hideButton()
    {
        if (input!=null)
        {
            getInput().hideButtons();
        }
    }

    public void showButton()
    {
        if (input!=null)
        {
            getInput().showButtons();
        }
    }

    public void setProgress(int progress)
    {
        if (input!=null)
        {
            getInput().setProgress(progress);
        }
    }

    public void sendControllerData(RemoteControllerKeys.controllerKeyTypes data)
    {
        if (input!=null)
        {
            getInput().controllerAction(data);
        }
    }
}
