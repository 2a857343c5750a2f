/*
 * Activity-scoped LiveData through which AppsList hands its finished app list to observers.
 * setList uses setValue, so it must be called on the main thread.
 */
package com.renvaren.dmd2launcher.NEW.Apps;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class AppsListViewModel extends ViewModel {
    private final MutableLiveData<List<AppData>> appsListLive = new MutableLiveData<>();

    public void setList(List<AppData> appsList) {
        appsListLive.setValue(appsList);
    }

    public LiveData<List<AppData>> getUpdatedList() {
        return appsListLive;
    }
}
