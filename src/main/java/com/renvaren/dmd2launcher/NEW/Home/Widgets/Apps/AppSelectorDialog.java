/*
 * Builds and shows an app-picker overlay inside the controller's dialogs container, with a title,
 * a grid of apps and two buttons. Tapping a grid item reports that app's package name through the
 * callback interface and removes the overlay. The first button clears the slot after its press
 * animation, and the second only closes. If the app list is still being built, a spinner shows
 * until the shared view model delivers a list; otherwise the grid fills at once from the
 * controller's current list.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Apps;

import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.renvaren.dmd2_utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.NEW.Apps.AppData;
import com.renvaren.dmd2launcher.NEW.Apps.AppsListViewModel;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class AppSelectorDialog {

    /**
     * Starts false for each dialog and is flipped by the observer on its first call, so any later
     * emission finds it true and leaves the adapter alone.
     */
    private boolean readyList = false;

    public AppSelectorDialog(AppSelectorInterface appSelectorInterface, ModulesController modulesController, String headerTitle, String button1Name, String button2Name)
    {
        // Inflated with attachToRoot false so layout params come from the dialogs container, while
        // the view itself is added only near the end, after every listener is wired.
        View inflatedLayout = modulesController.getInflater().inflate(R.layout.main_widgets_apps_selector_dialog, modulesController.getDialogsView(),false);
        TextView title = inflatedLayout.findViewById(R.id.dialog_title);
        title.setText(headerTitle);

        ConstraintLayout button_1 = inflatedLayout.findViewById(R.id.button_1);
        TextView button_1_text = inflatedLayout.findViewById(R.id.button_1_text);
        button_1_text.setText(button1Name);

        ConstraintLayout button_2 = inflatedLayout.findViewById(R.id.button_2);
        TextView button_2_text = inflatedLayout.findViewById(R.id.button_2_text);
        button_2_text.setText(button2Name);

        ProgressBar loadingSpinner = inflatedLayout.findViewById(R.id.loading_spinner);

        ConstraintLayout dialog_box = inflatedLayout.findViewById(R.id.dialog_box);
        // Kept invisible until the fade-in is started at the end of the constructor.
        dialog_box.setVisibility(View.INVISIBLE);

        GridView gridView = inflatedLayout.findViewById(R.id.appsGrid);

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // The tag is the AppData that AppsSelectorAdapter.getView sets on each cell, so the
            // clicked view carries its own app and no lookup by position is needed.
            AppData appData=(AppData) view.getTag();
            appSelectorInterface.appSelected(appData.getPackageName());
            modulesController.getDialogsView().removeView(inflatedLayout);
        });

        // Chooses between waiting on the view model and reading the controller's list
        // synchronously.
        if(modulesController.getApps().getIsWorking())
        {
            readyList = false;
            // The activity, cast to ViewModelStoreOwner, scopes the model, so this dialog gets the
            // same AppsListViewModel instance as other users of that activity.
            final AppsListViewModel model = new ViewModelProvider((ViewModelStoreOwner) modulesController.getActivity()).get(AppsListViewModel.class);
            // Only the first delivered list fills the grid
            observeWhileAttached(model.getUpdatedList(), (LifecycleOwner) modulesController.getActivity(), inflatedLayout, appsList -> {
                if(!readyList) {
                    readyList = true;
                    loadingSpinner.setVisibility(View.GONE);
                    gridView.setAdapter(new AppsSelectorAdapter(modulesController.getContext(), R.layout.main_widgets_apps_selector_item, appsList));
                }
            });
        } else {
            loadingSpinner.setVisibility(View.GONE);
            gridView.setAdapter(new AppsSelectorAdapter(modulesController.getContext(),R.layout.main_widgets_apps_selector_item,modulesController.getApps().getAppsList()));
        }

        // Each button marks itself selected and the other unselected before the press animation,
        // so the pressed side looks chosen while it animates.
        button_1.setOnClickListener(view-> {
            button_2.setBackground(AppCompatResources.getDrawable(button_2.getContext(), R.drawable.button_unselected_right));
            button_1.setBackground(AppCompatResources.getDrawable(button_2.getContext(), R.drawable.button_selected_left));

            Animate.buttonPressCallback(() -> {
                // Runs only once Animate.buttonPressCallback invokes the runnable; the slot is
                // cleared before the overlay is taken down.
                appSelectorInterface.clearSlot();
                modulesController.getDialogsView().removeView(inflatedLayout);
            }, button_1);
        });


        button_2.setOnClickListener(view-> {
            button_2.setBackground(AppCompatResources.getDrawable(button_2.getContext(),R.drawable.button_selected_right));
            button_1.setBackground(AppCompatResources.getDrawable(button_2.getContext(),R.drawable.button_unselected_left));

            // Closes the overlay without calling the selector interface, so the slot stays as it
            // was.
            Animate.buttonPressCallback(() -> modulesController.getDialogsView().removeView(inflatedLayout),button_2);
        });

        modulesController.getDialogsView().addView(inflatedLayout);

        // Fades the box in over 300 ms, played once.
        YoYo.with(Techniques.FadeIn)
                .duration(300)
                .repeat(0)
                .playOn(dialog_box);

        dialog_box.setVisibility(View.VISIBLE);
    }

    /**
     * Observes data for the owner's lifecycle and also ties the observer to the view's window
     * attachment: detaching removes it and reattaching registers it again. The first registration
     * happens before the view is attached, so a value the LiveData already holds can arrive as
     * soon as the owner is started.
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
