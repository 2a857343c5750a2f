/*
 * Holds the latest action string posted from the settings screen, so observers sharing the same
 * view-model owner, such as the hosting activity, receive it.
 */
package com.renvaren.dmd2launcher.NEW.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class  ItemViewModel extends ViewModel{

    private final MutableLiveData<String> selectedItem = new MutableLiveData<String>();
    public void doAction(String text){selectedItem.setValue(text);}
    public LiveData<String> getSelectedAction(){return selectedItem;}
}
