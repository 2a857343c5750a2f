/*
 * Builds and shows a dialog that lists every app with a switch for hiding it from the drawer. The
 * dialog has a toggle-all button and a close button. If the app scan is still running, the list is
 * filled from the first update the shared view model publishes; otherwise it is filled at once
 * from the current list. Every main-thread post uses handlerToken, so removeDialog can drop
 * pending posts in one call. removeDialog also detaches the listeners, the adapter and the
 * observer, and tolerates being called again.
 */
package com.renvaren.dmd2launcher.Apps.Filter;

import android.os.SystemClock;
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

public class AppsFilterDialog {

    private View layoutView = null;
    private AppsFilterAdapter listAdapter = null;
    private AppsListViewModel viewModel;
    private Observer<List<AppData>> appsObserver;
    /**
     * Shared token for all posts this dialog makes to the main handler. It only identifies them
     * for removal.
     */
    private final Object handlerToken = new Object();

    public AppsFilterDialog(AppsFilterDialogInterface dialogInterface, ModulesController modulesController, String title, String button_1_text, String button_2_text) {

        // Inflated without attaching, then added to the dialogs container as the last step of the
        // constructor.
        layoutView = modulesController.getInflater().inflate(R.layout.settings_notifications_app_selection_dialog, modulesController.getDialogsView(), false);

        AppCompatTextView titleText = layoutView.findViewById(R.id.dialog_title);
        titleText.setText(title);

        ConstraintLayout button_1 = layoutView.findViewById(R.id.button_1);
        AppCompatTextView button_1_view = layoutView.findViewById(R.id.button_1_text);
        button_1_view.setText(button_1_text);

        ConstraintLayout button_2 = layoutView.findViewById(R.id.button_2);
        AppCompatTextView button_2_view = layoutView.findViewById(R.id.button_2_text);
        button_2_view.setText(button_2_text);

        ProgressBar loadingSpinner = layoutView.findViewById(R.id.loading_spinner);

        RecyclerView appsList = layoutView.findViewById(R.id.appsList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(modulesController.getContext());
        appsList.setLayoutManager(layoutManager);

        loadingSpinner.setVisibility(View.VISIBLE);

        // While AppsList is scanning, the list is not ready yet, so the dialog waits for the view
        // model instead of reading it now.
        if (modulesController.getApps().getIsWorking()) {

            // Same owner and class as in AppsList, so both get the same view model instance and
            // share its updates.
            viewModel = new ViewModelProvider((ViewModelStoreOwner) modulesController.getContext()).get(AppsListViewModel.class);

            // The first update creates the adapter around the list it receives; later updates only
            // ask for a redraw. The adapter therefore keeps the first list object it was given.
            appsObserver = appData -> {

                loadingSpinner.setVisibility(View.GONE);

                if (listAdapter == null) {
                    listAdapter = new AppsFilterAdapter(modulesController, R.layout.list_line_icon_text_switch, appData);
                    appsList.setAdapter(listAdapter);
                } else {

                    // The redraw is posted only while the main view root exists.
                    if (modulesController.getMainViewRoot() != null) {
                         modulesController.getMainThreadHandler().postAtTime(listAdapter::notifyDataSetChanged,handlerToken, SystemClock.uptimeMillis());
                    }

                }
            };

            viewModel.getUpdatedList().observe((LifecycleOwner) modulesController.getContext(), appsObserver);

        } else {
            loadingSpinner.setVisibility(View.GONE);
            listAdapter = new AppsFilterAdapter(modulesController, R.layout.list_line_icon_text_switch, modulesController.getApps().getAppsList());
            appsList.setAdapter(listAdapter);
        }


        // Toggle-all: a single state is applied to every app, and the controls stay disabled until
        // the writes finish.
        button_1.setOnClickListener(v -> {

            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);

            Animate.buttonPressCallback(() -> {
                modulesController.getMainThreadHandler().postAtTime(() -> {

                    button_1.setEnabled(false);
                    button_2.setEnabled(false);
                    appsList.setEnabled(false);
                    loadingSpinner.setVisibility(View.VISIBLE);

                    List<AppData> allApps = modulesController.getApps().getAppsList();

                    // Any app still shown makes enabled true, and then every app is hidden. For
                    // example, if 1 of 10 apps is shown, all 10 become hidden. Only when no app is
                    // shown do all become shown.
                    boolean enabled = false;
                    for (AppData app : allApps) {
                        if (app.getNotificationDbEntry().getShowOnDrawer()) {
                            enabled = true;
                            break;
                        }
                    }

                    final boolean enabledFin = enabled;

                    // Both the in-memory entries and the database rows are written off the main
                    // thread. The redraw and control re-enable are then posted back to the main
                    // thread.
                    modulesController.runMultiThread(() -> {
                        for (AppData app : allApps) {
                            app.getNotificationDbEntry().setShowOnDrawer(!enabledFin);
                            modulesController.getDatabase().daoApps().updateShowOnDrawerStateByPackageName(app.getPackageName(), !enabledFin);
                        }

                        modulesController.getMainThreadHandler().postAtTime(() -> {
                            // The adapter may already be gone if the dialog was removed or the
                            // list never arrived.
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();

                            loadingSpinner.setVisibility(View.GONE);
                            button_1.setEnabled(true);
                            button_2.setEnabled(true);
                            appsList.setEnabled(true);
                        }, handlerToken, SystemClock.uptimeMillis());
                    });

                },
                handlerToken, SystemClock.uptimeMillis());

            }, button_1);
        });


        button_2.setOnClickListener(v -> {

            button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);

            // Closing is left to the owner through the interface; this dialog does not remove
            // itself here.
            Animate.buttonPressCallback(dialogInterface::closeDialog, button_2);
        });




        modulesController.getDialogsView().addView(layoutView);
    }

    /**
     * Does nothing once layoutView is null, so a second call is harmless.
     */
    public void removeDialog(ModulesController modulesController){


        if (layoutView != null) {

            ConstraintLayout b1 = layoutView.findViewById(R.id.button_1);
            if (b1 != null) {
                b1.setOnClickListener(null);
            }

            ConstraintLayout b2 = layoutView.findViewById(R.id.button_2);
            if (b2 != null) {
                b2.setOnClickListener(null);
            }

            RecyclerView list = layoutView.findViewById(R.id.appsList);

            if (list != null) {
                list.setAdapter(null);
                list.setLayoutManager(null);
                list.setItemAnimator(null);

                try {
                    list.getRecycledViewPool().clear();
                }
                catch (Throwable ignore){

                }
            }

            try {
                // Drops pending posts carrying this token, including the redraw after a
                // toggle-all. The background database writes still run to completion.
                modulesController.getMainThreadHandler().removeCallbacksAndMessages(handlerToken);
            }
            catch (Throwable ignore){

            }

            modulesController.getDialogsView().removeView(layoutView);
            layoutView = null;

            if (viewModel != null && appsObserver != null){
                viewModel.getUpdatedList().removeObserver(appsObserver);
                // Also clears the shared view model that AppsList publishes to.
                viewModel.clear$lifecycle_viewmodel_release();
            }

            appsObserver = null;
            viewModel = null;
            listAdapter = null;
        }
    }
}
