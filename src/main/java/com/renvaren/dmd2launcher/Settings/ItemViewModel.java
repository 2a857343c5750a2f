/*
 * Holds a single command string in LiveData: doAction sets it, observers of getSelectedAction
 * receive it, and clearAction resets it to null. setValue must run on the main thread.
 */
package com.renvaren.dmd2launcher.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ItemViewModel extends ViewModel {
    private MutableLiveData<String> selectedItem = new MutableLiveData<String>();

    public void doAction(String text)
    {
        selectedItem.setValue(text);
    }


    public LiveData<String> getSelectedAction()
    {
        return selectedItem;
    }

    public void clearAction() {
        selectedItem.setValue(null);
    }

}
