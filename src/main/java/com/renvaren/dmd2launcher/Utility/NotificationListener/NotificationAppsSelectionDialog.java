/*
 * Builds a two-button dialog that lists apps with per-app notification switches and adds it to the
 * controller's dialogs container. If the app list is still loading, it observes AppsListViewModel:
 * the first emission creates the adapter and later ones only refresh it. Otherwise it uses the
 * controller's list directly. Button 1 switches every app on or off and keeps the filter and
 * database in step. Button 2 only removes the view, and removeDialog undoes the observer, adapter,
 * listeners and view. The controller's context must be both a ViewModelStoreOwner and a
 * LifecycleOwner.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Apps.AppData;
import com.renvaren.dmd2launcher.Apps.List.AppsListViewModel;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

import java.util.List;

public class NotificationAppsSelectionDialog {

    private View layoutView;
    private RecyclerView recyclerView;
    /**
     * Starts true, so the first press of button 1 turns every app off, even if some were already
     * off. For example, with two apps, one on and one off, the first press leaves both off and the
     * second press turns both on.
     */
    private boolean allEnabled = true;
    /**
     * Stays null until the app list is available, which is why later code checks it before
     * notifying.
     */
    private NotificationAppSelectionAdapter listAdapter = null;
    private AppsListViewModel viewModel = null;
    private Observer<List<AppData>> appsObserver = null;
    /**
     * mainText becomes the title, and txt1 and txt2 become the labels of button 1 and button 2.
     */
    public NotificationAppsSelectionDialog(ModulesController modulesController, String mainText, String txt1, String txt2) {
        Log.v("NotificationAppsSelection","Starting Notification Apps Selection");

        // Inflated against the dialogs container for layout params but not attached; it is added
        // only at the end of the constructor, once fully wired.
        layoutView = modulesController.getInflater().inflate(R.layout.settings_notifications_app_selection_dialog,modulesController.getDialogsView(),false);

        AppCompatTextView title = layoutView.findViewById(R.id.dialog_title);
        title.setText(mainText);

        ConstraintLayout button1 = layoutView.findViewById(R.id.button_1);
        AppCompatTextView button1Text = layoutView.findViewById(R.id.button_1_text);
        button1Text.setText(txt1);

        ConstraintLayout button2 = layoutView.findViewById(R.id.button_2);
        AppCompatTextView button2Text =  layoutView.findViewById(R.id.button_2_text);
        button2Text.setText(txt2);

        ProgressBar loadingSpinner = layoutView.findViewById(R.id.loading_spinner);

        recyclerView = layoutView.findViewById(R.id.appsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(modulesController.getContext()));

        // While the app list is still loading, the rows wait for the view model's list instead of
        // reading the controller's list.
        if(modulesController.getApps().getIsWorking()){
            // The cast throws ClassCastException if the context is not a ViewModelStoreOwner. The
            // view model is scoped to that owner, not to this dialog.
            ViewModelProvider viewModelProvider = new ViewModelProvider((ViewModelStoreOwner) modulesController.getContext());
            viewModel = viewModelProvider.get(AppsListViewModel.class);

            // Later emissions only call notifyDataSetChanged, so the adapter keeps the list object
            // from the first emission.
            appsObserver = appDataList -> {
                loadingSpinner.setVisibility(View.GONE);
                if(listAdapter == null){
                    listAdapter = new NotificationAppSelectionAdapter(modulesController.getContext(), modulesController,R.layout.list_line_icon_text_switch, appDataList);
                    recyclerView.setAdapter(listAdapter);
                }else{
                    listAdapter.notifyDataSetChanged();
                }
            };
            // LiveData delivers its latest value to a new observer once the owner is at least
            // started, so the adapter can be created right away if a list already exists.
            viewModel.getUpdatedList().observe((LifecycleOwner) modulesController.getContext(),appsObserver);

        }else{
            loadingSpinner.setVisibility(View.GONE);
            listAdapter = new NotificationAppSelectionAdapter(modulesController.getContext(), modulesController,R.layout.list_line_icon_text_switch,modulesController.getApps().getAppsList());
            recyclerView.setAdapter(listAdapter);
        }


        // Each press also marks button 1 as selected and button 2 as unselected by swapping their
        // backgrounds.
        button1.setOnClickListener(view -> {
            button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            button1.setBackgroundResource(R.drawable.dialog_button_selected_left);
            Animate.buttonPressCallback(()->{
                // Posts the bulk change to the main thread handler, so the list changes and
                // notifyDataSetChanged happen on the UI thread.
                modulesController.getMainThreadHandler().post(()->{
                    if(!allEnabled){
                        allEnabled = true;
                        // Iterates the controller's app list, not the observed one, updates the
                        // service filter as the row switch does (adding only apps that were off,
                        // as the manager's list keeps duplicates) and queues one background
                        // database write per app.
                        for(AppData a: modulesController.getApps().getAppsList()){
                            if(!a.getNotificationDbEntry().getShowNotification()){
                                modulesController.getNotificationServiceManager().addFilteredApp(a.getPackageName());
                            }
                            a.getNotificationDbEntry().setShowNotification(true);
                            modulesController.runMultiThread(()->{
                                modulesController.getDatabase().daoApps().updateNotificationStateByPackageName(a.getPackageName(),true);
                            });
                        }
                    }else{
                        // Disabling removes every package from the filter, whatever its previous
                        // state, and queues one database write per app.
                        allEnabled = false;
                        for(AppData a: modulesController.getApps().getAppsList()){
                            a.getNotificationDbEntry().setShowNotification(false);
                            modulesController.getNotificationServiceManager().removeFilteredApp(a.getPackageName());
                            modulesController.runMultiThread(()->{
                                modulesController.getDatabase().daoApps().updateNotificationStateByPackageName(a.getPackageName(),false);
                            });
                        }
                    }
                    // The adapter is only created once the app list has loaded
                    if(listAdapter != null){
                        listAdapter.notifyDataSetChanged();
                    }
                });
            },button1);

        });

        // Closing here only removes the view. The observer, adapter and click listeners stay in
        // place until removeDialog is called.
        button2.setOnClickListener(view -> {
            button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
            button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            Animate.buttonPressCallback(()->{
                modulesController.getDialogsView().removeView(layoutView);
            },button2);
        });

        // Adding the view is what shows the dialog. The view is removed either by button 2 or by
        // removeDialog.
        modulesController.getDialogsView().addView(layoutView);

    }

    /**
     * Does nothing on a second call, because layoutView is set to null at the end of the first.
     */
    public void removeDialog(ModulesController modulesController){
        if(layoutView!=null){

            // The observer is removed before the view model is cleared, so no further emission
            // reaches the discarded adapter.
            if(viewModel != null && appsObserver!=null){
                try {
                    viewModel.getUpdatedList().removeObserver(appsObserver);
                }catch (Exception ignored){}
                appsObserver = null;
                viewModel.clear$lifecycle_viewmodel_release();
                viewModel = null;
            }
            if(recyclerView != null){
                try {
                    // Detaching the adapter and layout manager lets the RecyclerView release its
                    // row holders and their switch listeners.
                    recyclerView.setAdapter(null);
                }catch (Exception ignored){}
                try {
                    recyclerView.setLayoutManager(null);
                }catch (Exception ignored){}
            }
            listAdapter =null;
            try {
                // Clearing the click listeners drops the lambdas that capture this dialog and the
                // controller.
                ConstraintLayout topButton = layoutView.findViewById(R.id.button_1);
                if(topButton!=null){
                    topButton.setOnClickListener(null);
                }
                ConstraintLayout backButton = layoutView.findViewById(R.id.button_2);
                if(backButton!=null){
                    backButton.setOnClickListener(null);
                }
            }catch (Exception ignored){}
            try {
                // Also runs when button 2 already removed the view; removeView on a view that is
                // not a child changes nothing.
                modulesController.getDialogsView().removeView(layoutView);
            }catch (Exception ignored){}
            recyclerView = null;
            layoutView = null;

        }
    }
}
