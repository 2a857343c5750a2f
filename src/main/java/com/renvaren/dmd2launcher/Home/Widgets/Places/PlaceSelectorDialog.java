/*
 * Shows a picker over the dialogs layer that lists every stored location, and reports either the
 * chosen one or a request to clear the slot through PlaceSelectorInterface. The constructor builds
 * and attaches the view at once, then asks the map for its database through a callback. That
 * callback reads all locations on a worker thread and posts back to the main thread. There it
 * fills the grid or, when there are no locations, closes the dialog with a toast. Both buttons
 * withdraw the pending database request before they close the dialog.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Places;

import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.GetMapDataBase;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

public class PlaceSelectorDialog {

    /**
     * Set on the first non-empty result; any later result only calls notifyDataSetChanged on the
     * adapter that is still bound to the first list.
     */
    private PlaceSelectorAdapter listAdapter = null;
    /**
     * The database callback handed to the map, kept so that the buttons can withdraw it with
     * removeDataBaseRequest.
     */
    private GetMapDataBase dbInterfaceList;

    public PlaceSelectorDialog(final PlaceSelectorInterface selectorInterface, final ModulesController modulesController, String title,
                               String buttonLeft, String buttonRight){

        final View dialogView = modulesController.getInflater().inflate(R.layout.home_widgets_apps_selector_dialog,modulesController.getDialogsView(),false);

        final AppCompatTextView title_view = dialogView.findViewById(R.id.dialog_title);
        title_view.setText(title);


        final ConstraintLayout button1Background = dialogView.findViewById(R.id.button_1);
        final AppCompatTextView title_button1 = dialogView.findViewById(R.id.button_1_text);
        title_button1.setText(buttonLeft);

        final ConstraintLayout button2Background = dialogView.findViewById(R.id.button_2);
        final AppCompatTextView title_button2 = dialogView.findViewById(R.id.button_2_text);
        title_button2.setText(buttonRight);

        final ProgressBar loadingSpinner = dialogView.findViewById(R.id.loading_spinner);


        final ConstraintLayout dialogBox = dialogView.findViewById(R.id.dialog_box);
        // Hidden until the post at the end of the constructor fades it in, after the view has been
        // attached.
        dialogBox.setVisibility(View.INVISIBLE);


        final GridView appsGrid = dialogView.findViewById(R.id.appsGrid);

        // Picking a cell passes the location's id and entity to the caller and removes the dialog
        // at once, without the button animation.
        appsGrid.setOnItemClickListener((parent, view, position, id) -> {
            EntityLocations entry = (EntityLocations) parent.getItemAtPosition(position);
            selectorInterface.locSelected(entry.getId(),entry);
            modulesController.getDialogsView().removeView(dialogView);
        });



        // Left button: highlights itself with shape drawables that depend on orientation
        // (left/right in landscape, top/bottom otherwise), then clears the caller's slot and
        // closes.
        View.OnClickListener button1Listener = v -> {
            if (dbInterfaceList!=null){
                modulesController.getMap().removeDataBaseRequest(dbInterfaceList);
            }

            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button2Background.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button1Background.setBackgroundResource(R.drawable.dialog_button_selected_left);
            }else{
                button2Background.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button1Background.setBackgroundResource(R.drawable.dialog_button_selected_top);

            }

            // The closing work is posted to the main thread handler from the callback given to
            // Animate.buttonPressCallback, so the view is removed on the UI thread.
            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                selectorInterface.clearSlot();
                modulesController.getDialogsView().removeView(dialogView);
            }),button1Background);

        };


        button1Background.setOnClickListener(button1Listener);

        // Right button: the same highlighting, mirrored; it only closes the dialog and never calls
        // the selector interface.
        View.OnClickListener button2Listener = v -> {

            if (dbInterfaceList!=null){
                modulesController.getMap().removeDataBaseRequest(dbInterfaceList);
            }

            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button2Background.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button1Background.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }else{
                button2Background.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                button1Background.setBackgroundResource(R.drawable.dialog_button_unselected_top);

            }

            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> modulesController.getDialogsView().removeView(dialogView)),button2Background);

        };

        button2Background.setOnClickListener(button2Listener);

        // A freshly inflated view has no parent, so the removal does nothing and the add attaches
        // the dialog while its box is still invisible.
        modulesController.getDialogsView().removeView(dialogView);
        modulesController.getDialogsView().addView(dialogView);

        // The query runs through runMultiThread, off the main thread, and every view update is
        // posted back to the main thread handler.
        dbInterfaceList = db -> modulesController.runMultiThread(() -> {
            List<EntityLocations> locations = db.daoEntityLocations().getAllLocations();

            modulesController.getMainThreadHandler().post(() -> {

                loadingSpinner.setVisibility(View.GONE);

                // A null or empty result closes the dialog and shows a toast instead of an empty
                // grid; the spinner is hidden in both cases.
                if (locations != null && !locations.isEmpty()){

                    if (listAdapter==null){

                        listAdapter = new PlaceSelectorAdapter(modulesController.getContext(),R.layout.home_widgets_apps_selector_item, locations);

                        appsGrid.setAdapter(listAdapter);
                    }else{
                        listAdapter.notifyDataSetChanged();
                    }

                }else{
                    modulesController.getDialogsView().removeView(dialogView);
                    Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.home_widget_places_no_locations),
                            Toast.LENGTH_LONG).show();
                }
            });

        });


        // Starts the load; the callback above may run later, while the dialog is already on
        // screen.
        modulesController.getMap().getMapDataBase(dbInterfaceList);

        // Queued on the view, so the 150 ms fade-in runs after the attach that was just requested.
        dialogView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });







    }
}
