/*
 * Builds and shows the session manager overlay: a list of stored roadbook sessions, a details
 * panel for the selected one, rename and delete actions, and three buttons that load, close or
 * locate. The constructor inflates the layout, wires every listener, adds the view to the
 * controller's dialogs container and fades it in. A list click stores the chosen row in the shared
 * roadbook and lastClickPosition fields, which rename, delete and the buttons then read. The
 * constructor posts a click on the last row so one is selected from the start. Results go back to
 * the owner through SessionInterface.
 */
package com.renvaren.dmd2launcher.Roadbook.SessionManager;

import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RoomDB.EntityRoadbook;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.List;

public class SessionDialog {

    /**
     * The sessions list is shared with the adapter and shrinks on delete. It is expected to be
     * non-empty, since the posted initial selection uses index sessions.size()-1.
     */
    public SessionDialog(final ModulesController modulesController, final List<EntityRoadbook> sessions, String activeDBName, final SessionInterface callback){

        layoutView = modulesController.getInflater().inflate(R.layout.roadbook_session_manager_dialog, modulesController.getDialogsView(), false);
        this.activeSessionDBName = activeDBName;

        final ConstraintLayout dialogBox = layoutView.findViewById(R.id.dialog_box);
        // Kept invisible until the posted fade-in below, so the box does not appear before its
        // animation starts.
        dialogBox.setVisibility(View.INVISIBLE);
        final ConstraintLayout button1 = layoutView.findViewById(R.id.button_1);
        final ConstraintLayout button2 = layoutView.findViewById(R.id.button_2);
        final ConstraintLayout button3 = layoutView.findViewById(R.id.button_3);

        final ListView appsGrid=layoutView.findViewById(R.id.appsGrid);

        final AppCompatTextView sessionDateText=layoutView.findViewById(R.id.session_date_value);
        final AppCompatTextView fileNameText=layoutView.findViewById(R.id.filename_value);
        final AppCompatTextView totalDistanceText=layoutView.findViewById(R.id.total_distance_value);
        final AppCompatTextView sessionContent_totalTimeText=layoutView.findViewById(R.id.total_time_value);
        final AppCompatTextView sessionContent_travelTimeText=layoutView.findViewById(R.id.travel_time_value);
        final AppCompatTextView sessionContent_avgSpeedText=layoutView.findViewById(R.id.avg_speed_value);

        final AppCompatTextView deleteButton = layoutView.findViewById(R.id.delete_roadbook_file);
        final AppCompatTextView renameButton = layoutView.findViewById(R.id.rename_file);
        adapter=new SessionAdapter(modulesController.getContext(), R.layout.list_line_text_only, sessions, activeSessionDBName);

        appsGrid.setAdapter(adapter);
        // Selecting a row is the only place roadbook and lastClickPosition are set, and it refills
        // every detail field from that entity.
        appsGrid.setOnItemClickListener((adapterView, view, i, l) -> {
            lastClickPosition=i;
            roadbook = (EntityRoadbook) adapterView.getItemAtPosition(i);
            // Shows only the part after the last '/', so "/sdcard/rb/trip.gpx" gives "trip.gpx". A
            // path with no '/' gives lastIndexOf -1, so the whole path is kept.
            fileNameText.setText(roadbook.getFilePath().substring(roadbook.getFilePath().lastIndexOf('/')+1).trim());

            sessionDateText.setText(Conversions.getDateFromLongMs(roadbook.getDate(), modulesController.getPreferencesHelper().isClock24h()));

            float totalDistance = roadbook.getTotalDistance();
            // A correction of zero means none. Otherwise the stored distance is scaled, for
            // example 1000 m with a factor of 1.02 is shown as 1020 m.
            if(roadbook.getDistanceCorrection()!=0){
                totalDistance = totalDistance * Float.valueOf(roadbook.getDistanceCorrection());
            }

            // The roadbook's own flag chooses between one and two decimals.
            if(roadbook.getPartialSingleDecimal()){
                totalDistanceText.setText(Conversions.distanceMetersOneDecimal(totalDistance, modulesController.getPreferencesHelper().getUseMiles()));
            }else{
                totalDistanceText.setText(Conversions.distanceMetersTwoDecimals(totalDistance, modulesController.getPreferencesHelper().getUseMiles()));
            }

            sessionContent_totalTimeText.setText(Conversions.timeFromSecondsToHourMinuteSecond(roadbook.getTotalTime()));
            sessionContent_travelTimeText.setText(Conversions.timeFromSecondsToHourMinuteSecond(roadbook.getTravelTime()));

            // Average speed uses the uncorrected distance. The zero checks avoid dividing by zero
            // travel time. Metres per second times 3.6 gives km/h, truncated to int: 18000 m over
            // 3600 s is 5 m/s, which becomes 18. That value and the miles setting go to the
            // formatter, and the unit label is appended.
            if(roadbook.getTotalDistance()!=0 && roadbook.getTravelTime()!=0){
                int speed = (int) ((roadbook.getTotalDistance())/ ((float)roadbook.getTravelTime())*3.6);
                if(modulesController.getPreferencesHelper().getUseMiles()){
                    sessionContent_avgSpeedText.setText(Conversions.speedKmNoLabel(speed,modulesController.getPreferencesHelper().getUseMiles())+"Mph");
                }else{
                    sessionContent_avgSpeedText.setText(Conversions.speedKmNoLabel(speed,modulesController.getPreferencesHelper().getUseMiles())+"Km/h");
                }
            }else{
                // The fallback text has a space before the unit, while the computed path appends
                // the label directly to the formatted value.
                if(modulesController.getPreferencesHelper().getUseMiles()){
                    sessionContent_avgSpeedText.setText("0"+" "+"Mph");
                }else{
                    sessionContent_avgSpeedText.setText("0"+" "+"Km/h");
                }
            }
        });

        // Select the last session in the list once the view is ready
        layoutView.postDelayed(() -> {
            // Posted so it runs after the list is attached. Firing the item click runs the
            // listener above, which fills the details and sets roadbook.
            appsGrid.performItemClick(appsGrid.getAdapter().getView(sessions.size()-1,null,null), sessions.size()-1, appsGrid.getItemIdAtPosition(sessions.size()-1));
            appsGrid.getAdapter().getView(sessions.size()-1, null, null).setActivated(true);
            // Marks the last row as checked in the list's choice state.
            appsGrid.setItemChecked(sessions.size()-1, true);
        },0);

        // The rename dialog is opened through the main-thread handler after the press callback.
        renameButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            modulesController.getMainThreadHandler().post(() -> {
                renameDialog(modulesController, sessions, activeSessionDBName, callback);
            });
        }, renameButton));

        // Deleting reads the currently selected roadbook. If it is the active session, the owner
        // is told to reset its open session before the entry disappears.
        deleteButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            modulesController.getMainThreadHandler().post(() -> {

                        if(roadbook.getName().equals(activeSessionDBName)){
                            callback.resetOpenDBSession();
                        }

                        sessions.remove(roadbook);
                        adapter.notifyDataSetChanged();
                        // The database row is deleted by name on a background thread, after the
                        // in-memory list and adapter are updated.
                        modulesController.runMultiThread(() ->  modulesController.getDatabase().daoRoadbook().deleteByName(roadbook.getName()));

                        // With no sessions left there is nothing to select, so the overlay is
                        // removed and the owner is told to close.
                        if(sessions.isEmpty()){
                            modulesController.getDialogsView().removeView(layoutView);
                            callback.CloseDialog();
                            return;
                        }

                        // After 250 ms the neighbouring row is reselected so the details panel and
                        // roadbook point at an existing session. Deleting row 3 selects row 2;
                        // deleting row 0 selects the new row 0, which was row 1.
                        appsGrid.postDelayed(()->{

                            if(lastClickPosition == 0){
                                appsGrid.getAdapter().getView(0, null, null).setActivated(true);
                                appsGrid.setItemChecked(0, true);
                                appsGrid.performItemClick(appsGrid.getAdapter().getView(0,null,null), 0, appsGrid.getItemIdAtPosition(0));
                                return;
                            }

                            appsGrid.getAdapter().getView(lastClickPosition-1, null, null).setActivated(true);
                            appsGrid.setItemChecked(lastClickPosition-1, true);
                            appsGrid.performItemClick(appsGrid.getAdapter().getView(lastClickPosition-1,null,null), lastClickPosition-1, appsGrid.getItemIdAtPosition(lastClickPosition-1));
                        },250);
            });
        }, deleteButton));

        // Each button highlights itself and clears the other two. Landscape uses left/center/right
        // drawables and portrait uses top/center/bottom. It then removes the overlay and hands the
        // selected roadbook to loadSession.
        button1.setOnClickListener(view -> {
            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button1.setBackgroundResource(R.drawable.dialog_button_selected_left);
            }else{
                button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button1.setBackgroundResource(R.drawable.dialog_button_selected_top);
            }

            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                        modulesController.getDialogsView().removeView(layoutView);
                        callback.loadSession(roadbook);
            }), button1);
        });

        // Same highlighting pattern, then removes the overlay and asks the owner to close without
        // a result.
        button2.setOnClickListener(view -> {
            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }else{
                button2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                button3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }

            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                        modulesController.getDialogsView().removeView(layoutView);
                        callback.CloseDialog();
            }), button2);
        });

        // Same highlighting pattern, then removes the overlay and passes the selected roadbook to
        // viewLocation.
        button3.setOnClickListener(view -> {
            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }else{
                button3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }

            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                        modulesController.getDialogsView().removeView(layoutView);
                        callback.viewLocation(roadbook);
            }), button3);
        });

        // The view must be in the container before the posted fade-in can run on it.
        modulesController.getDialogsView().addView(layoutView);

        layoutView.post(() -> {
            // A 150 ms fade-in with no repeat; visibility is switched on in the same posted step.
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Index of the last clicked row, starting at 0. Delete uses it to pick the row to reselect.
     */
    private int lastClickPosition = 0;
    /**
     * Holds the open rename dialog, if any, so that at most one is open and it can be closed from
     * the result callback.
     */
    private DMDDialog renameDialog = null;
    /**
     * Name of the active session. Rename updates it, and delete compares against it.
     */
    private String activeSessionDBName;

    /**
     * Closes any earlier rename dialog, then opens an input dialog prefilled with the selected
     * session's name. The result callback either cancels, rejects the input with a toast while
     * leaving the dialog open, or applies the rename.
     */
    private void renameDialog(final ModulesController modulesController, final List<EntityRoadbook> sessions, final String activeDbEntry, final SessionInterface callback){
        if(renameDialog!=null){
            renameDialog.close();
            renameDialog = null;
        }

        dialogOutput inputResult = result -> {

            // Cancel is recognised by comparing the returned text with the cancel label. A typed
            // name equal to that label is therefore treated as cancel.
            if (result.equals(modulesController.getContext().getResources().getString(R.string.cancel))) {
                if(renameDialog!=null){
                    renameDialog.close();
                    renameDialog = null;
                }
                return;
            }

            if (result.equals("")) {
                // Save button pressed with empty field
                Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.roadbook_session_save_input_empty_name_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // The duplicate check is an exact, case-sensitive match against all sessions,
            // including the selected one, so submitting the unchanged name is rejected.
            for (EntityRoadbook itemRoadbook : sessions) {
                if (itemRoadbook.getName().equals(result)) {
                    Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.roadbook_session_new_name_already_exists), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if(renameDialog!=null){
                renameDialog.close();
                renameDialog = null;
            }

            // The owner's and this dialog's active name are updated only if the renamed session was
            // the active one.
            if(activeDbEntry.equals(roadbook.getName())){
                // activeDbEntry is the active name captured when this rename dialog was opened.
                callback.replaceActiveDBName(result);
                activeSessionDBName = result;
            }

            // The shared entity is renamed in place, so the list row shows the new name after the
            // refresh below.
            roadbook.setName(result);

            // The renamed entity is written through the DAO's insert on a background thread.
            modulesController.runMultiThread(() -> modulesController.getDatabase().daoRoadbook().insert(roadbook));
            adapter.notifyDataSetChanged();
        };

        // The returned dialog is kept in the field so the callback and later calls can close it.
        renameDialog = modulesController.getDialogManager().inputTwoButtonDialog(
                inputResult,
                modulesController.getContext().getResources().getString(R.string.roadbook_session_new_name),
                modulesController.getContext().getResources().getString(R.string.roadbook_session_new_name),
                modulesController.getContext().getResources().getString(R.string.save),
                modulesController.getContext().getResources().getString(R.string.cancel),
                roadbook.getName(),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                false,
                true,
                true);
    }

    /**
     * Adapter over the shared sessions list; delete and rename refresh it after changing that list
     * or an entity in it.
     */
    private final SessionAdapter adapter;
    /**
     * The currently selected session. It is null until the first row click, which the
     * constructor's posted click provides.
     */
    private EntityRoadbook roadbook;

    /**
     * Root of the overlay; it is added to and removed from the controller's dialogs container.
     */
    private final View layoutView;

    /**
     * Lets the owner remove the overlay from the dialogs container from outside the dialog.
     */
    public void removeDialog(final ModulesController modulesController){

        if(layoutView!=null){
            modulesController.getDialogsView().removeView(layoutView);
        }
    }
}
