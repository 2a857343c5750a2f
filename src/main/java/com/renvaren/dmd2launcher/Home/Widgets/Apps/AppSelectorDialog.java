/*
 * Shows an app picker inside the controller's dialog container and fills its grid with apps,
 * either from a list that keeps updating or from a ready list. Tapping an app sends its package
 * name to the callback and closes the dialog. Button one clears the slot and closes, and button
 * two only closes; both close after the press animation. The grid adapter is built once and reused
 * for later list updates, and the list is observed only while the dialog view is attached to a
 * window.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Apps;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.renvaren.dmd2launcher.Apps.AppData;
import com.renvaren.dmd2launcher.Apps.List.AppsListViewModel;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class AppSelectorDialog {

    /**
     * Stays null until the first list arrives; the observer uses null to choose between building
     * the adapter and refreshing it.
     */
    private AppsSelectorAdapter listAdapter = null;

    public AppSelectorDialog(AppSelectorInterface appSelectorInterface, ModulesController modulesController , String title, String button1, String button2){
        LayoutInflater inflater = modulesController.getInflater();
        // Inflated with the container as parent so its layout params resolve, but it is not
        // attached yet (false); attaching happens at the end of the constructor.
        View dialog = inflater.inflate(R.layout.home_widgets_apps_selector_dialog, modulesController.getDialogsView(), false);


        AppCompatTextView text = dialog.findViewById(R.id.dialog_title);
        text.setText(title);

        ConstraintLayout bt1 = dialog.findViewById(R.id.button_1);
        AppCompatTextView bt1Text = dialog.findViewById(R.id.button_1_text);
        bt1Text.setText(button1);

        ConstraintLayout bt2= dialog.findViewById(R.id.button_2);
        AppCompatTextView bt2Text = dialog.findViewById(R.id.button_2_text);
        bt2Text.setText(button2);

        ProgressBar loading = dialog.findViewById(R.id.loading_spinner);
        ConstraintLayout dialogBox = dialog.findViewById(R.id.dialog_box);

        GridView gridView = dialog.findViewById(R.id.appsGrid);

        // Null items are ignored, and the callback runs before the dialog is removed.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            AppData appsData = (AppData) parent.getItemAtPosition(position);
            if (appsData != null){
                appSelectorInterface.appSelected(appsData.getPackageName());
                if (modulesController.getDialogsView() != null){
                    modulesController.getDialogsView().removeView(dialog);
                }
            }
        });


        // In this branch the context must be both a ViewModelStoreOwner and a LifecycleOwner, or
        // the casts throw ClassCastException.
        if (modulesController.getApps().getIsWorking()){
            AppsListViewModel appsListViewModel = new ViewModelProvider((ViewModelStoreOwner)modulesController.getContext()).get(AppsListViewModel.class);
            observeWhileAttached(appsListViewModel.getUpdatedList(), (LifecycleOwner)modulesController.getContext(), dialog, appsList -> {
                    loading.setVisibility(View.GONE);
                    // The first update builds the adapter over that list object; later updates
                    // only call notifyDataSetChanged, so the grid keeps showing the list it was
                    // built with.
                    if (listAdapter == null){
                        listAdapter = new AppsSelectorAdapter(modulesController.getContext(),R.layout.home_widgets_apps_selector_item, appsList);
                        gridView.setAdapter(listAdapter);
                    }else{
                        listAdapter.notifyDataSetChanged();
                    }
            });

        }else {
            // Otherwise the spinner is hidden at once and the grid is filled from the list the
            // apps module already holds.
            loading.setVisibility(View.GONE);
            listAdapter = new AppsSelectorAdapter(modulesController.getContext(),R.layout.home_widgets_apps_selector_item, modulesController.getApps().getAppsList());
            gridView.setAdapter(listAdapter);
        }


        // Marks button one selected and button two unselected. The is_landscape resource picks
        // left/right drawables, or top/bottom in portrait, to match the button layout.
        bt1.setOnClickListener(view -> {
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                bt2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                bt1.setBackgroundResource(R.drawable.dialog_button_selected_left);
            }else {
                bt2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                bt1.setBackgroundResource(R.drawable.dialog_button_selected_top);
            }
            // The action runs after the press animation and is posted to the main thread handler,
            // so clearing and view removal happen on the UI thread.
            Animate.buttonPressCallback(()->{
                modulesController.getMainThreadHandler().post(()->{
                    appSelectorInterface.clearSlot();
                    if (modulesController.getDialogsView() != null){
                        modulesController.getDialogsView().removeView(dialog);
                    }
                });
            },bt1);
        });



        // Mirrors button one's highlighting but only closes the dialog, without calling the
        // selector callback.
        bt2.setOnClickListener(view -> {
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                bt2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                bt1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }else {
                bt2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                bt1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }
            Animate.buttonPressCallback(()->{
                modulesController.getMainThreadHandler().post(()-> {
                    if (modulesController.getDialogsView() != null){
                        modulesController.getDialogsView().removeView(dialog);
                    }
                });
            },bt2);
        });


        // Remove first so the dialog is never attached twice
        if (modulesController.getDialogsView() != null){
            modulesController.getDialogsView().removeView(dialog);
            modulesController.getDialogsView().addView(dialog);
        }

    }

    /**
     * Starts observing at once, observes again on each attach to a window, and stops on detach, so
     * a removed dialog gets no more updates. Observing again with the same owner and observer is
     * allowed, because LiveData ignores a repeat registration from the same owner.
     */
    private static <T> void observeWhileAttached(LiveData<T> data, LifecycleOwner owner, View view, Observer<T> observer){
        data.observe(owner, observer);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                data.observe(owner, observer);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                data.removeObserver(observer);
            }
        });
    }
}
