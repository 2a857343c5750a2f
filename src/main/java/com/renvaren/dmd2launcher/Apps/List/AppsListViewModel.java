/*
 * Holds the latest apps list as LiveData, which AppsList publishes to and the filter dialog
 * observes.
 */
package com.renvaren.dmd2launcher.Apps.List;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvaren.dmd2launcher.Apps.AppData;

import java.util.Collections;
import java.util.List;

public class AppsListViewModel extends ViewModel {

    private final MutableLiveData<List<AppData>> appsListLive = new MutableLiveData<>();

    public AppsListViewModel() {
        // Observers that attach before the first scan at once receive this empty list.
        appsListLive.setValue(Collections.emptyList());
    }

    public void setList(List<AppData> list) {
        appsListLive.setValue(list);
    }

    public LiveData<List<AppData>> getUpdatedList() {
        return appsListLive;
    }

}
