/*
 * Runs an event mode whose settings live in the profile SharedPreferences. Loading an event shows
 * a progress dialog with an abort button, unpacks a password-protected zip archive into the
 * storage dir's User/Events/Active folder on a worker thread, then reads the decrypted
 * settings.txt on the main thread and writes its values to preferences. The getters read those
 * keys back, each with its own default, and closeEvent writes them back to those defaults and
 * deletes the Active folder. Each dialog field holds the dialog that is currently open, so each
 * show method first closes any earlier one. The worker thread makes its UI changes by posting to
 * the main thread handler.
 */
package com.renvaren.dmd2launcher.EventMode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2_utils.Decrypt;
import com.renvaren.dmd2launcher.Utils.StorageUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.lingala.zip4j.ZipFile;

public class EventManager {

    private final ModulesController modulesController;
    /**
     * Only hidden here, by loadEventSettings and closeEvent, and only when it is non-null.
     */
    private ConstraintLayout event_waiting;
    private AppCompatTextView event_waiting_title_text;
    private AppCompatTextView event_waiting_text_lines;
    private AppCompatImageView event_waiting_icon_drawable;
    /**
     * Each dialog field is set back to null whenever its dialog is closed, so a later call never
     * closes the same dialog twice.
     */
    private DMDDialog eventWaitingDialog = null;
    /**
     * The worker sets this to true when it starts and false when it ends; the parsing it posts to
     * the main thread can still be pending at that point.
     */
    private boolean loading = false;
    /**
     * Set by the abort button and checked by the worker once, before unpacking starts.
     */
    private boolean abortedLoading = false;
    /**
     * Worker of the latest loadEvent call; the abort button interrupts it.
     */
    private Thread eventOpenThread = null;
    private DMDDialog eventLoadDialog = null;
    private DMDDialog helpButtonDialog = null;

    public EventManager(ModulesController modulesController) {
        this.modulesController = modulesController;
    }

    /**
     * Static, so it can be called with any SharedPreferences before an EventManager exists;
     * returns false when the key has never been written.
     */
    public static boolean isEventActive(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("eventActive",false);
    }

    public static boolean isEventUnlocked(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("eventUnlocked",false);
    }


    /**
     * Returns an empty string when no event has been loaded or after closeEvent has cleared the
     * key.
     */
    public String getEventName() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventName","");
    }

    public String getEventType() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventType","");
    }

    public String getEventViewsLock() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventViewsLock","");
    }

    public String getEventMiniMapMode() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("roadbook_minimap","");
    }

    public String getEventPDFpass() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("roadbook_pdf_pass","");
    }

    public String getEventRoadbookPath() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("roadbook_pdf_path","");
    }

    public String getEventRoadbookGpxHelper() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("roadbook_gpx_helper","");
    }

    /**
     * The default "user_selectable" is the same value closeEvent writes back, so a closed event
     * and a never-set key read the same.
     */
    public String getRoadbookInst1() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventRoadbookInst1","user_selectable");
    }

    public String getRoadbookInst2() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventRoadbookInst2","user_selectable");
    }

    public String getRoadbookInst3() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventRoadbookInst3","user_selectable");
    }

    /**
     * The default "heading" also matches the value closeEvent restores.
     */
    public String getRoadbookInst4() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventRoadbookInst4","heading");
    }



    /**
     * loadEvent sets this to the extracted event subdirectory and closeEvent clears it;
     * getEventLogo builds its file path from it.
     */
    public String geEventFolderPath() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventFolderPath","");
    }

    public String getEventHelpText() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventHelpText","");
    }

    public String getEventPhone1Label() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventHelpPhone1Label","");
    }

    public String getEventPhone1Number() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventHelpPhone1Number","");
    }

    public String getEventPhone2Label() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventHelpPhone2Label","");
    }

    public String getEventPhone2Number() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventHelpPhone2Number","");
    }

    public String getEventStartTime() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventStartTime","");
    }
    public String getEventEndTime() {
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("eventEndTime","");
    }



    /**
     * Returns null when logo.png is missing; BitmapFactory.decodeFile also returns null when the
     * file cannot be decoded, so callers must handle null in both cases.
     */
    public Bitmap getEventLogo() {
        File logoFile = new File(geEventFolderPath()+"/logo.png");
        if(logoFile.exists()){
            return BitmapFactory.decodeFile(logoFile.getAbsolutePath());
        }
        return null;
    }

    /**
     * Any earlier waiting dialog is closed first. Both buttons dismiss the dialog, but only the
     * close button also ends the event through closeEvent; the wait button just dismisses it.
     */
    public void eventNotificationClick() {
        if(eventWaitingDialog != null){
            eventWaitingDialog.close();
            eventWaitingDialog = null;
        }
        dialogOutput output = choice -> {
            if(eventWaitingDialog != null){
                eventWaitingDialog.close();
                eventWaitingDialog = null;
            }
            // The button is identified by comparing its localized label, so two buttons with the
            // same text could not be told apart.
            if(choice.equals(modulesController.getContext().getString(R.string.event_mode_warning_dialog_close))){
                closeEvent();
            }
        };

        eventWaitingDialog = modulesController.getDialogManager().twoButtonDialog(output,modulesController.getContext().getString(R.string.event_mode_waiting_notification_tap_dialog_title),
                modulesController.getContext().getString(R.string.event_mode_waiting_notification_tap_dialog_message),
                modulesController.getContext().getString(R.string.event_mode_warning_dialog_close),
                modulesController.getContext().getString(R.string.event_mode_waiting_notification_tap_dialog_wait),
                AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.global_icon_warning),
                true);
    }

    public void resumeLastEvent(SharedPreferences sp){
    }

    private void checkEventDates(long serverDate){
    }

    /**
     * Builds the help text from the stored help message and both phone labels and numbers, then
     * appends page and distance. For example, page "12" and distance "34.5" give "P. 12 - Km
     * 34.5". The cancel button only closes the dialog.
     */
    public void showHelpButton(String page, String distance){

        if(helpButtonDialog != null){
            helpButtonDialog.close();
            helpButtonDialog = null;
        }

        // The dialog is closed before the choice is acted on, so helpButtonDialog is already null
        // when the dialer starts.
        dialogOutput output = choice -> {
            if(helpButtonDialog != null){
                helpButtonDialog.close();
                helpButtonDialog = null;
            }

            if(choice.equals(modulesController.getContext().getString(R.string.event_mode_help_call_1))){
                try {
                    // ACTION_DIAL opens the dialer with the number filled in but places no call,
                    // so it needs no call permission.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getEventPhone1Number(), null));
                    modulesController.getContext().startActivity(dialIntent);
                } catch (Exception e) {
                    Toast.makeText(modulesController.getContext(),
                            modulesController.getContext().getString(R.string.map_poi_no_phone_app_available_error),
                            Toast.LENGTH_LONG).show();
                }
                // Returning here keeps the second button check from running; cancel matches
                // neither check and does nothing beyond closing.
                return;
            }

            if(choice.equals(modulesController.getContext().getString(R.string.event_mode_help_call_2))){
                try {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getEventPhone2Number(), null));
                    modulesController.getContext().startActivity(dialIntent);
                } catch (Exception e) {
                    Toast.makeText(modulesController.getContext(),
                            modulesController.getContext().getString(R.string.map_poi_no_phone_app_available_error),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }


        };
        helpButtonDialog = modulesController.getDialogManager().threeButtonDialog(output,modulesController.getContext().getString(R.string.event_mode_help_dialog_title),
                getEventHelpText() + "\n#1 - " + getEventPhone1Label() + ": " + getEventPhone1Number() + " - #2 - " + getEventPhone2Label() + ": " + getEventPhone2Number()+ "\n"+
                        modulesController.getContext().getString(R.string.event_mode_help_dialog_message)+": P. "+page+" - Km " + distance +"  - " + modulesController.getContext().getString(R.string.map_poi_coordinates)+": ",
                modulesController.getContext().getString(R.string.event_mode_help_call_1),modulesController.getContext().getString(R.string.event_mode_help_call_2),
                modulesController.getContext().getString(R.string.cancel),
                AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.global_icon_warning),
                true);
    }

    /**
     * Hides the waiting layout, marks the map as purchased and switches the menu to the map view.
     */
    private void loadEventSettings(){
        if (event_waiting != null){
            event_waiting.setVisibility(View.GONE);
        }
        modulesController.getMap().setPurchased();
        modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
    }

    /**
     * Can be called from the waiting dialog, from the abort button and from the load failure path.
     * Each key uses its own editor with apply(), so every write is queued asynchronously and can
     * finish after this method returns.
     */
    public void closeEvent(){
        if (event_waiting != null){
            event_waiting.setVisibility(View.GONE);
        }

        // Each value written here matches its getter's default, which puts the event state back to
        // what a fresh profile reads.
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventFolderPath","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putBoolean("eventActive",false).apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putBoolean("eventUnlocked",false).apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventStartView","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventName","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventType","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventViewsLock","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventAllowMinimap","yes").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("roadbook_pdf_pass","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("roadbook_gpx_helper","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventRoadbookInst1","user_selectable").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventRoadbookInst2","user_selectable").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventRoadbookInst3","user_selectable").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventRoadbookInst4","heading").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventHelpText","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventHelpPhone1Label","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventHelpPhone1Number","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventHelpPhone2Label","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventHelpPhone2Number","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventStartTime","").apply();
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventEndTime","").apply();

        // The roadbook click area is made non-focusable and non-clickable and next-waypoint mode
        // is turned off, which leaves the roadbook in its plain state again.
        modulesController.getRoadbookView().setNextWaypointMode(false);
        modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setFocusable(false);
        modulesController.getMainViewRoot().findViewById(R.id.map_roadbook_constrained_click).setClickable(false);


        // The bottom menu is shown again whatever the event's view lock was.
        modulesController.getMenu().setBottomMenuVisibile(true);

        // When the roadbook is the selected view, a pause/resume cycle runs its resume path again
        // after the preferences above have been reset; the map branch does nothing.
        if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.roadbook){
            modulesController.getRoadbookView().onPause();
            modulesController.getRoadbookView().onResume();
        } else if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.map) {
        }

        // The Active folder is deleted last; it is the same folder loadEvent extracts into.
        File setDirEractive = new File(modulesController.getStorageDir()+"/User/Events/Active/");
        if(setDirEractive.exists()) {
            StorageUtil.deleteDir(setDirEractive);
        }
    }

    public void startEvent(String event_path){
        loadEvent(event_path);
    }

    /**
     * An empty path does nothing at all: no dialog and no thread. Both flags are reset before
     * every load.
     */
    private void loadEvent(String path){
        loading = false;
        abortedLoading = false;
        if(!path.isEmpty()) {
            if (eventLoadDialog != null) {
                eventLoadDialog.close();
                eventLoadDialog = null;
            }

            // Abort sets the flag, interrupts the worker, resets all event state and closes the
            // dialog. Because the flag is only checked once, an abort during extraction depends on
            // the interrupt and on closeEvent's cleanup.
            dialogOutput output = choice -> {
                abortedLoading = true;
                if(eventOpenThread != null){
                    eventOpenThread.interrupt();
                }
                closeEvent();

                if (eventLoadDialog != null) {
                    eventLoadDialog.close();
                    eventLoadDialog = null;
                }
            };

            eventLoadDialog = modulesController.getDialogManager().progressOneButtonDialog(output, modulesController.getContext().getString(R.string.event_mode_loading_event),
                    modulesController.getContext().getString(R.string.event_mode_cleaning_setting_dirs),
                    modulesController.getContext().getString(R.string.abort),
                    AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.map_recorder_dialog_icon),
                    true);

            // Progress is set once, to 15.
            eventLoadDialog.setProgress(15);

            // Any earlier Active folder is removed before extraction, so leftover subdirectories
            // cannot be picked up by the directory scan later on.
            File setDirEractive = new File(modulesController.getStorageDir() + "/User/Events/Active/");
            if (setDirEractive.exists()) {
                StorageUtil.deleteDir(setDirEractive);
            }
            eventOpenThread  = new Thread(() -> {
                loading = true;

                // Posted so the message change happens on the UI thread; eventLoadDialog may
                // already be null if the user aborted, and the message is then skipped.
                modulesController.getMainThreadHandler().post(() -> { if (eventLoadDialog != null) eventLoadDialog.setMessage(modulesController.getContext().getString(R.string.event_mode_decrypt)); });
                try {
                    // An abort that arrives before this point skips all file work; the worker then
                    // only resets the loading flag.
                    if (!abortedLoading) {
                        File selectedEventFile = new File(path);

                        // When the file does not exist, nothing more is posted and the dialog
                        // keeps its decrypt message until the user aborts.
                        if (selectedEventFile.exists()) {
                            modulesController.getMainThreadHandler().post(() -> { if (eventLoadDialog != null) eventLoadDialog.setMessage(modulesController.getContext().getString(R.string.event_mode_unpacking_file)); });
                            Log.v("EventReading", "Going to unpack");
                            String password = "098DMD2EventMode123";
                            ZipFile zipFile = new ZipFile(selectedEventFile);
                            // zip4j needs the password set before extractAll so it can read the
                            // encrypted entries.
                            zipFile.setPassword(password.toCharArray());

                            File setDirEractive1 = new File(modulesController.getStorageDir() + "/User/Events/Active/");
                            setDirEractive1.mkdirs();
                            zipFile.extractAll(setDirEractive1.getAbsolutePath());
                            // The source archive is deleted only after extraction succeeds, so the
                            // same path cannot be loaded again.
                            selectedEventFile.delete();

                            modulesController.getMainThreadHandler().post(() -> { if (eventLoadDialog != null) eventLoadDialog.setMessage(modulesController.getContext().getString(R.string.event_mode_loading_settings)); });

                            // Parsing runs on the main thread because it writes preferences and
                            // closes the dialog; it uses the folder the worker extracted into.
                            modulesController.getMainThreadHandler().post(() -> {

                                InputStream initialStream;
                                BufferedReader reader;
                                String line;
                                String eventDir = "";
                                // The last extracted subdirectory holds the event data
                                File[] setDirEractive2 = setDirEractive1.listFiles();
                                // listFiles returns null on an I/O error, and the order of its
                                // results is not defined. With a single subdirectory in the
                                // archive, the choice below is unambiguous.
                                if (setDirEractive2 != null) {
                                    for (File f : setDirEractive2) {
                                        if (f.isDirectory()) {
                                            eventDir = f.getAbsolutePath();
                                        }
                                    }
                                }
                                // If no subdirectory was found, nothing is parsed or stored and
                                // the dialog just closes.
                                if (!eventDir.isEmpty()) {

                                    try {
                                        // Decrypt.decryptedGPX supplies the file's bytes, which
                                        // are then read as text lines.
                                        initialStream = new ByteArrayInputStream(Decrypt.decryptedGPX(eventDir + "/settings.txt"));
                                        reader = new BufferedReader(new InputStreamReader(initialStream));
                                        line = reader.readLine();

                                        // Each line is matched with contains rather than
                                        // startsWith, and replace removes every occurrence of the
                                        // key. For example, "event_name=Rally North" stores "Rally
                                        // North". Only the first matching branch runs for each
                                        // line.
                                        while (line != null) {
                                            Log.v("EventReading", "" + line);
                                            if (line.contains("event_name=")) {
                                                modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventName", line.replace("event_name=", "")).apply();
                                            } else if (line.contains("event_type=")) {
                                                // Only the type "gpx" is stored, together with
                                                // gpx_path pointing at track.gpx in the event
                                                // folder; any other type leaves eventType as it was.
                                                if(line.replace("event_type=","").equals("gpx")){
                                                    modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventType", "gpx").apply();
                                                    modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("gpx_path",eventDir+"/track.gpx").apply();
                                                }
                                            } else if (line.contains("app_views_lock=")) {
                                                modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventViewsLock", line.replace("app_views_lock=", "")).apply();
                                            }

                                            line = reader.readLine();
                                        }
                                        // The start and end times are fixed values written here,
                                        // not values read from settings.txt.
                                        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventStartTime", "1727935200000").apply();
                                        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventEndTime", "1728194400000").apply();
                                        reader.close();
                                        initialStream.close();
                                        // eventActive and the folder path are set only after the
                                        // whole file is read without an exception; on an exception
                                        // neither is set.
                                        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putBoolean("eventActive", true).apply();
                                        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("eventFolderPath", eventDir).apply();
                                    } catch (Exception exception) {
                                        Log.v("EventReading", exception.getMessage());
                                    }

                                    // settings.txt is deleted whether parsing succeeded or failed.
                                    File settings = new File(eventDir + "/settings.txt");
                                    settings.delete();
                                    resumeLastEvent(modulesController.getPreferencesHelper().getPreferencesProfile());
                                }

                                // The dialog closes here on every main-thread path, whether or not
                                // an event directory was found.
                                if (eventLoadDialog != null) {
                                    eventLoadDialog.close();
                                    eventLoadDialog = null;
                                }
                            });
                        }

                    }
                } catch (Exception error) {
                    // Extraction errors land here. The dialog is closed and closeEvent runs on the
                    // main thread, while eventActive is also cleared directly from the worker.
                    Log.v("EventReading", error.getMessage());
                    modulesController.getMainThreadHandler().post(() -> {
                        if (eventLoadDialog != null) {
                            eventLoadDialog.close();
                            eventLoadDialog = null;
                        }

                        closeEvent();
                    });
                    modulesController.getPreferencesHelper().getPreferencesProfile().edit().putBoolean("eventActive", false).apply();
                }

                // This runs as soon as the worker's own steps finish, which can be before the
                // posted parsing has run.
                loading = false;
            });
            eventOpenThread.start();
        }
    }
}
