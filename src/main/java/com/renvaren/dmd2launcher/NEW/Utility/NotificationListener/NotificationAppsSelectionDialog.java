/*
 * Shows a dialog, added straight into the controller's dialog container, that lists every app with
 * its own notification switch and offers two buttons. The first button toggles all apps on or off
 * at once: it writes each app's entry, the NotificationService filter and the stored state, then
 * rebinds the list. The second button removes the dialog. The dialog appears as soon as the
 * constructor runs, faded in, and removeDialog takes it away from outside.
 */
package com.renvaren.dmd2launcher.NEW.Utility.NotificationListener;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.NEW.Apps.AppData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class NotificationAppsSelectionDialog {
    private final View layoutView;

    /**
     * Tracks what the last bulk toggle did, not the apps' real states. It starts true, so the
     * first press of the first button turns every app off.
     */
    private boolean allEnabled = true;

    public NotificationAppsSelectionDialog(ModulesController modulesController, String title, String button1Text, String button2Text) {
        layoutView = modulesController.getInflater().inflate(R.layout.settings_notifications_app_selection_dialog_2022, modulesController.getDialogsView(), false);
        //Title
        TextView textView = layoutView.findViewById(R.id.dialog_title);
        textView.setText(title);

        ConstraintLayout button1 = layoutView.findViewById(R.id.button_1);
        TextView button1Layout = layoutView.findViewById(R.id.button_1_text);
        button1Layout.setText(button1Text);

        ConstraintLayout button2 = layoutView.findViewById(R.id.button_2);
        TextView button2Layout = layoutView.findViewById(R.id.button_2_text);
        button2Layout.setText(button2Text);

        ProgressBar loadingSpinner = layoutView.findViewById(R.id.loading_spinner);
        ConstraintLayout dialogBox = layoutView.findViewById(R.id.dialog_box);
        // Kept hidden until the view is attached, so the fade-in below starts from nothing.
        dialogBox.setVisibility(View.INVISIBLE);

        ListView appsList = layoutView.findViewById(R.id.appsList);
        NotificationAppSelectionAdapter adapter = new NotificationAppSelectionAdapter(modulesController.getContext(), modulesController, R.layout.settings_notification_app_selection_list_line, modulesController.getApps().getAppsList());
        appsList.setAdapter(adapter);

        // The adapter is filled synchronously from the controller's app list, so the spinner can
        // be hidden straight away.
        loadingSpinner.setVisibility(View.GONE);

        button1.setOnClickListener(view -> {
            // Swaps backgrounds so the first button shows as selected and the second as not; the
            // reverse pair is set when the second button is pressed.
            button2.setBackground(AppCompatResources.getDrawable(button2.getContext(), R.drawable.button_unselected_right));
            button1.setBackground(AppCompatResources.getDrawable(button2.getContext(), R.drawable.button_selected_left));
            Animate.buttonPressCallback(() -> {
                if(!allEnabled) {
                    allEnabled = true;
                    for(AppData data: modulesController.getApps().getAppsList()) {
                        data.getNotificationDbEntry().setShowNotification(true);
                        NotificationService.addFilteredApp(data.getPackageName());
                        // Each app gets its own write task on the database executor. The loop
                        // variable is captured per iteration, so each task writes its own package.
                        modulesController.getDatabase().databaseWriteExecutor.execute(() -> modulesController.getDatabase().daoApps().updateStateByPackageName(data.getPackageName(), true));
                    }
                } else {
                    allEnabled = false;
                    for(AppData data: modulesController.getApps().getAppsList()) {
                        data.getNotificationDbEntry().setShowNotification(false);
                        NotificationService.removeFilteredApp(data.getPackageName());
                        modulesController.getDatabase().databaseWriteExecutor.execute(() -> modulesController.getDatabase().daoApps().updateStateByPackageName(data.getPackageName(), false));
                    }
                }
                // The service filter is set above for every app, including rows that are off
                // screen or never bound; rebinding updates the rows that are shown.
                adapter.notifyDataSetChanged();
            }, button1);
        });

        button2.setOnClickListener(view -> {
            button2.setBackground(AppCompatResources.getDrawable(button2.getContext(), R.drawable.button_selected_right));
            button1.setBackground(AppCompatResources.getDrawable(button2.getContext(), R.drawable.button_unselected_left));
            // Closing only removes the view; switch changes made in the list were already applied
            // as they happened.
            Animate.buttonPressCallback(() -> modulesController.getDialogsView().removeView(layoutView), button2);
        });

        modulesController.getDialogsView().addView(layoutView);
        YoYo.with(Techniques.FadeIn).duration(300).repeat(0).playOn(dialogBox);
        dialogBox.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the dialog view from the container, for callers that must close it without a button
     * press.
     */
    public void removeDialog(ModulesController modulesController) {
        if (layoutView != null) {
            modulesController.getDialogsView().removeView(layoutView);
        }
    }
}
