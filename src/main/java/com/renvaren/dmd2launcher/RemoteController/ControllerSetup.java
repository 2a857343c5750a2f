/*
 * Builds the remote controller settings screen and attaches it to the dialogs view as soon as it
 * is constructed. A list holds six settings categories. Clicking one removes the previous
 * category's view from the preview area and adds the new one's, and keeps that entry in
 * controllerSetupData so sendKey can forward key codes to it. One button opens a three-choice
 * dialog that overwrites the stored key and function preferences with a default set for remotes 1
 * and 2 or for remote 3. The other button removes the screen and tells the remote controller
 * manager it is closed. Both buttons do their work in a task posted to the main thread handler.
 */
package com.renvaren.dmd2launcher.RemoteController;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerSettingsAdapter;
import com.renvaren.dmd2launcher.Utils.Animate;

import java.util.ArrayList;
import java.util.List;

public class ControllerSetup {

    /**
     * The reset dialog currently open, or null. It lets a second press close the old dialog first,
     * and lets the dialog callback tell whether its dialog is still the active one.
     */
    private DMDDialog resetDialog = null;
    /**
     * Root of the screen. It is added to the dialogs view at the end of the constructor and
     * removed again by the close button.
     */
    private final View inflatedView;
    /**
     * The category whose view is in the preview. It is null until the first item click, and its
     * layer must be removed before another entry replaces it.
     */
    private ControllerSetupData controllerSetupData;

    public ControllerSetup(ModulesController modulesController) {

        LayoutInflater inflater = modulesController.getInflater();
        // The parent supplies layout parameters but the view is not attached yet. Attaching
        // happens at the end of the constructor, after every listener is wired.
        inflatedView = inflater.inflate(R.layout.controller_settings, modulesController.getDialogsView(), false);

        ListView listView = inflatedView.findViewById(R.id.appsGrid);
        AppCompatImageView helpButton = inflatedView.findViewById(R.id.help_button);
        // The help button is optional in the layout. Any exception from starting the viewer, such
        // as no activity handling the intent, is swallowed, so the press then does nothing.
        if (helpButton != null) {
            helpButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(()->{
                try {
                    modulesController.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/documentation/remote-controller/")));
                }catch (Exception ignored){

                }
            }), helpButton));
        }

        // List order fixes the positions: position 0 is the global category, which is selected
        // automatically below.
        List<ControllerSetupData> viewSetupData = new ArrayList<>();

        viewSetupData.add(new ControllerSetupData(modulesController.getContext().getString(R.string.controller_setup_settings_global), modulesController.getContext().getString(R.string.controller_setup_settings_global_message), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_global), ControllerSetupData.SettingsTypes.global));
        viewSetupData.add(new ControllerSetupData(modulesController.getContext().getString(R.string.controller_setup_settings_menus_dialogs), modulesController.getContext().getString(R.string.controller_setup_settings_menus_dialogs_message), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_apps), ControllerSetupData.SettingsTypes.menus_dialogs));
        viewSetupData.add(new ControllerSetupData("Home View", modulesController.getContext().getString(R.string.controller_setup_settings_home_view_message), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_home), ControllerSetupData.SettingsTypes.home));
        viewSetupData.add(new ControllerSetupData("Map View", modulesController.getContext().getString(R.string.controller_setup_settings_map_view_message), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_map), ControllerSetupData.SettingsTypes.map));
        viewSetupData.add(new ControllerSetupData("Roadbook View", modulesController.getContext().getString(R.string.controller_setup_settings_map_view_message), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook), ControllerSetupData.SettingsTypes.roadbook));
        viewSetupData.add(new ControllerSetupData("Advanced", modulesController.getContext().getString(R.string.controller_setup_settings_advanced_settings), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_settings), ControllerSetupData.SettingsTypes.advanced));

        // Each row uses the list_line_icon_text layout, with items taken from viewSetupData in
        // order.
        ControllerSettingsAdapter settingsAdapter = new ControllerSettingsAdapter(modulesController.getContext(), R.layout.list_line_icon_text, viewSetupData);
        listView.setAdapter(settingsAdapter);

        // Deferred rather than run inline, so that it happens after the constructor has finished
        // and the screen has been added to the dialogs view.
        inflatedView.postDelayed(() -> {
            listView.requestFocusFromTouch();
            // performItemClick fires the item click listener below, so the global category's view
            // appears in the preview without a tap. The getView call builds a new row view that
            // only serves as the click's view argument.
            listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
            listView.getAdapter().getView(0, null, null).setActivated(true);
            // Marks position 0 as checked and scrolls it to the top, so the list starts on the
            // entry whose view is shown.
            listView.setItemChecked(0, true);
            listView.setSelectionFromTop(0, 0);
        }, 0);

        ConstraintLayout previewLayout = inflatedView.findViewById(R.id.widget_image_preview);
        AppCompatTextView description = inflatedView.findViewById(R.id.widget_description_text);
        // Order matters: the old entry's layer is removed before the field is switched to the new
        // one. Otherwise the old view would stay in the preview beside the new one.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (controllerSetupData != null) {
                controllerSetupData.removeLayer();
            }
            Object obj = parent.getItemAtPosition(position);
            // The adapter's items are the ControllerSetupData entries built above, so the cast
            // holds.
            controllerSetupData = (ControllerSetupData) obj;
            description.setText(controllerSetupData.getLayerDescription());
            // getView builds the entry's ControllerSettings only on that entry's first selection
            // and reuses it when the entry is picked again.
            previewLayout.addView(controllerSetupData.getView(modulesController, previewLayout));
        });

        ConstraintLayout button1Layout = inflatedView.findViewById(R.id.button_1);
        ConstraintLayout button2Layout = inflatedView.findViewById(R.id.button_2);

        // Reset button. It highlights itself in red and un-highlights the other button, using the
        // left/right drawables when is_landscape is true and the top/bottom ones otherwise.
        button1Layout.setOnClickListener(view -> {
            boolean isLandScape = modulesController.getContext().getResources().getBoolean(R.bool.is_landscape);
            if (isLandScape) {
                button2Layout.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button1Layout.setBackgroundResource(R.drawable.dialog_button_selected_left_red);
            } else {
                button2Layout.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button1Layout.setBackgroundResource(R.drawable.dialog_button_selected_top_red);
            }
            // The dialog work is posted to the main thread handler from the press animation
            // callback, not run directly in the click.
            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                // Only one reset dialog is tracked at a time, so any earlier one is closed before
                // a new one opens.
                if (resetDialog != null) {
                    resetDialog.close();
                    resetDialog = null;
                }
                // The callback acts only while resetDialog is non-null, so it does nothing once
                // the dialog has already been closed. The returned label is compared with the
                // localized button strings. The Cancel label matches neither, so choosing it only
                // closes the dialog, and the three labels must stay distinct for the right reset
                // to run.
                dialogOutput outputFunction = s -> {
                    if (resetDialog != null) {
                        resetDialog.close();
                        resetDialog = null;

                        if (s.equals(modulesController.getContext().getResources().getString(R.string.controller_setup_reset_dialog_remote1or2))) {
                            resetRemote1andRemote2(modulesController);
                        } else if (s.equals(modulesController.getContext().getResources().getString(R.string.controller_setup_reset_dialog_remote3))) {
                            resetRemote3(modulesController);
                        }
                    }
                };

                // The arguments are the title, the message, three button labels (reset for remote
                // 1 or 2, reset for remote 3, cancel), and a warning icon. The callback reads
                // resetDialog when it is invoked, so it sees the dialog stored here.
                resetDialog = modulesController.getDialogManager().threeButtonDialog(
                        outputFunction,
                        modulesController.getContext().getResources().getString(R.string.controller_setup_reset_dialog_title),
                        modulesController.getContext().getResources().getString(R.string.controller_setup_reset_dialog_message),
                        modulesController.getContext().getResources().getString(R.string.controller_setup_reset_dialog_remote1or2),
                        modulesController.getContext().getResources().getString(R.string.controller_setup_reset_dialog_remote3),
                        modulesController.getContext().getResources().getString(R.string.cancel),
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning), true);
                // Removes the selected category's view from the preview and adds it back. The
                // entry keeps its existing ControllerSettings object, so that same object supplies
                // the view.
                if (controllerSetupData != null) {
                    controllerSetupData.removeLayer();
                    previewLayout.addView(controllerSetupData.getView(modulesController, previewLayout));
                }
            }), button1Layout);
        });

        // Close button. In landscape it takes the right-side selected drawable, otherwise the
        // bottom one.
        button2Layout.setOnClickListener(view -> {
            boolean isLandScape = modulesController.getContext().getResources().getBoolean(R.bool.is_landscape);
            if (isLandScape) {
                button2Layout.setBackgroundResource(R.drawable.dialog_button_selected_right);
            } else {
                button2Layout.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
            }
            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                // clear() drops the entry's cached ControllerSettings after its view is removed,
                // so selecting that entry later builds a new one.
                if (controllerSetupData != null) {
                    controllerSetupData.removeLayer();
                    controllerSetupData.clear();
                }
                // Detaches the whole screen, then notifies the remote controller manager that the
                // setup dialog is closed.
                modulesController.getDialogsView().removeView(inflatedView);
                modulesController.getRemoteControllerManager().closeControllerSetupDialog();
            }), button2Layout);
        });

        modulesController.getDialogsView().addView(inflatedView);
    }

    // Default key/function mapping for remotes 1 and 2; function values are action indices
    private void resetRemote1andRemote2(ModulesController modulesController) {
        // Writes, without reading current values, the menu focus and quick menu keys, six menu
        // navigation keys, eight key/function pairs each for the home, map and roadbook views, and
        // two advanced flags.
        modulesController.getPreferencesHelper().setControllerMenuFocusKey(KeyEvent.KEYCODE_ENTER);

        // Remotes 1 and 2 open the quick menu with Escape. Remote 3 uses DPAD_LEFT instead.
        modulesController.getPreferencesHelper().setControllerQuickMenuKey(KeyEvent.KEYCODE_ESCAPE);

        modulesController.getPreferencesHelper().setControllerMenusUp(KeyEvent.KEYCODE_DPAD_UP);
        modulesController.getPreferencesHelper().setControllerMenusDown(KeyEvent.KEYCODE_DPAD_DOWN);
        modulesController.getPreferencesHelper().setControllerMenusLeft(KeyEvent.KEYCODE_DPAD_LEFT);
        modulesController.getPreferencesHelper().setControllerMenusRight(KeyEvent.KEYCODE_DPAD_RIGHT);
        modulesController.getPreferencesHelper().setControllerMenusConfirm(KeyEvent.KEYCODE_ENTER);
        modulesController.getPreferencesHelper().setControllerMenusCancel(KeyEvent.KEYCODE_ESCAPE);

        // Home slots run in order: slot n gets function n-1. For example, slot 1 binds DPAD_LEFT
        // to function 0 and slot 8 binds F7 to function 7. This part is identical for both reset
        // sets.
        modulesController.getPreferencesHelper().setControllerHomeFunc1(0);
        modulesController.getPreferencesHelper().setControllerHomeKey1(KeyEvent.KEYCODE_DPAD_LEFT);
        modulesController.getPreferencesHelper().setControllerHomeFunc2(1);
        modulesController.getPreferencesHelper().setControllerHomeKey2(KeyEvent.KEYCODE_DPAD_RIGHT);
        modulesController.getPreferencesHelper().setControllerHomeFunc3(2);
        modulesController.getPreferencesHelper().setControllerHomeKey3(KeyEvent.KEYCODE_DPAD_DOWN);
        modulesController.getPreferencesHelper().setControllerHomeFunc4(3);
        modulesController.getPreferencesHelper().setControllerHomeKey4(KeyEvent.KEYCODE_DPAD_UP);
        modulesController.getPreferencesHelper().setControllerHomeFunc5(4);
        modulesController.getPreferencesHelper().setControllerHomeKey5(KeyEvent.KEYCODE_ENTER);
        modulesController.getPreferencesHelper().setControllerHomeFunc6(5);
        modulesController.getPreferencesHelper().setControllerHomeKey6(KeyEvent.KEYCODE_ESCAPE);
        modulesController.getPreferencesHelper().setControllerHomeFunc7(6);
        modulesController.getPreferencesHelper().setControllerHomeKey7(KeyEvent.KEYCODE_F6);
        modulesController.getPreferencesHelper().setControllerHomeFunc8(7);
        modulesController.getPreferencesHelper().setControllerHomeKey8(KeyEvent.KEYCODE_F7);

        // Map slots use functions 1 to 8 in slot order, with the same key order as the home slots.
        modulesController.getPreferencesHelper().setControllerMapFunc1(1);
        modulesController.getPreferencesHelper().setControllerMapKey1(KeyEvent.KEYCODE_DPAD_LEFT);
        modulesController.getPreferencesHelper().setControllerMapFunc2(2);
        modulesController.getPreferencesHelper().setControllerMapKey2(KeyEvent.KEYCODE_DPAD_RIGHT);
        modulesController.getPreferencesHelper().setControllerMapFunc3(3);
        modulesController.getPreferencesHelper().setControllerMapKey3(KeyEvent.KEYCODE_DPAD_DOWN);
        modulesController.getPreferencesHelper().setControllerMapFunc4(4);
        modulesController.getPreferencesHelper().setControllerMapKey4(KeyEvent.KEYCODE_DPAD_UP);
        modulesController.getPreferencesHelper().setControllerMapFunc5(5);
        modulesController.getPreferencesHelper().setControllerMapKey5(KeyEvent.KEYCODE_ENTER);
        modulesController.getPreferencesHelper().setControllerMapFunc6(6);
        modulesController.getPreferencesHelper().setControllerMapKey6(KeyEvent.KEYCODE_ESCAPE);
        modulesController.getPreferencesHelper().setControllerMapFunc7(7);
        modulesController.getPreferencesHelper().setControllerMapKey7(KeyEvent.KEYCODE_F6);
        modulesController.getPreferencesHelper().setControllerMapFunc8(8);
        modulesController.getPreferencesHelper().setControllerMapKey8(KeyEvent.KEYCODE_F7);

        // Roadbook slots are not in function order. Slot 5 (DPAD_LEFT) gets 6, slot 6 (DPAD_RIGHT)
        // gets 5, slot 7 (DPAD_UP) gets 8, and slot 8 (DPAD_DOWN) gets 10. Function 7 is not
        // assigned.
        modulesController.getPreferencesHelper().setControllerRbFunc1(1);
        modulesController.getPreferencesHelper().setControllerRbKey1(KeyEvent.KEYCODE_F6);
        modulesController.getPreferencesHelper().setControllerRbFunc2(2);
        modulesController.getPreferencesHelper().setControllerRbKey2(KeyEvent.KEYCODE_F7);
        modulesController.getPreferencesHelper().setControllerRbFunc3(3);
        modulesController.getPreferencesHelper().setControllerRbKey3(KeyEvent.KEYCODE_ENTER);
        modulesController.getPreferencesHelper().setControllerRbFunc4(4);
        modulesController.getPreferencesHelper().setControllerRbKey4(KeyEvent.KEYCODE_ESCAPE);
        modulesController.getPreferencesHelper().setControllerRbFunc5(6);
        modulesController.getPreferencesHelper().setControllerRbKey5(KeyEvent.KEYCODE_DPAD_LEFT);
        modulesController.getPreferencesHelper().setControllerRbFunc6(5);
        modulesController.getPreferencesHelper().setControllerRbKey6(KeyEvent.KEYCODE_DPAD_RIGHT);
        modulesController.getPreferencesHelper().setControllerRbFunc7(8);
        modulesController.getPreferencesHelper().setControllerRbKey7(KeyEvent.KEYCODE_DPAD_UP);
        modulesController.getPreferencesHelper().setControllerRbFunc8(10);
        modulesController.getPreferencesHelper().setControllerRbKey8(KeyEvent.KEYCODE_DPAD_DOWN);

        // For remotes 1 and 2, panning stays enabled and double tap is turned off.
        modulesController.getPreferencesHelper().setControllerAdvancedDisablePanning(false);
        modulesController.getPreferencesHelper().setControllerDoubleTap(false);

    }

    // Default key/function mapping for remote 3; function values are action indices
    private void resetRemote3(ModulesController modulesController) {
        // The menu focus key, the menus keys and the home slots match the remotes 1 and 2 set. The
        // differences are in the quick menu key, the map and roadbook slots, and the panning flag.
        modulesController.getPreferencesHelper().setControllerMenuFocusKey(KeyEvent.KEYCODE_ENTER);

        // The quick menu key shares DPAD_LEFT with the menus-left key.
        modulesController.getPreferencesHelper().setControllerQuickMenuKey(KeyEvent.KEYCODE_DPAD_LEFT);

        modulesController.getPreferencesHelper().setControllerMenusUp(KeyEvent.KEYCODE_DPAD_UP);
        modulesController.getPreferencesHelper().setControllerMenusDown(KeyEvent.KEYCODE_DPAD_DOWN);
        modulesController.getPreferencesHelper().setControllerMenusLeft(KeyEvent.KEYCODE_DPAD_LEFT);
        modulesController.getPreferencesHelper().setControllerMenusRight(KeyEvent.KEYCODE_DPAD_RIGHT);
        modulesController.getPreferencesHelper().setControllerMenusConfirm(KeyEvent.KEYCODE_ENTER);
        modulesController.getPreferencesHelper().setControllerMenusCancel(KeyEvent.KEYCODE_ESCAPE);

        modulesController.getPreferencesHelper().setControllerHomeFunc1(0);
        modulesController.getPreferencesHelper().setControllerHomeKey1(KeyEvent.KEYCODE_DPAD_LEFT);
        modulesController.getPreferencesHelper().setControllerHomeFunc2(1);
        modulesController.getPreferencesHelper().setControllerHomeKey2(KeyEvent.KEYCODE_DPAD_RIGHT);
        modulesController.getPreferencesHelper().setControllerHomeFunc3(2);
        modulesController.getPreferencesHelper().setControllerHomeKey3(KeyEvent.KEYCODE_DPAD_DOWN);
        modulesController.getPreferencesHelper().setControllerHomeFunc4(3);
        modulesController.getPreferencesHelper().setControllerHomeKey4(KeyEvent.KEYCODE_DPAD_UP);
        modulesController.getPreferencesHelper().setControllerHomeFunc5(4);
        modulesController.getPreferencesHelper().setControllerHomeKey5(KeyEvent.KEYCODE_ENTER);
        modulesController.getPreferencesHelper().setControllerHomeFunc6(5);
        modulesController.getPreferencesHelper().setControllerHomeKey6(KeyEvent.KEYCODE_ESCAPE);
        modulesController.getPreferencesHelper().setControllerHomeFunc7(6);
        modulesController.getPreferencesHelper().setControllerHomeKey7(KeyEvent.KEYCODE_F6);
        modulesController.getPreferencesHelper().setControllerHomeFunc8(7);
        modulesController.getPreferencesHelper().setControllerHomeKey8(KeyEvent.KEYCODE_F7);

        // Map slots 1 to 3 keep functions 1 to 3 but get KEYCODE_UNKNOWN, so no key is bound to
        // them. The d-pad and Enter go to slots 4 to 8. Slots 3 and 4 both carry function 3, and
        // only slot 4 has a key.
        modulesController.getPreferencesHelper().setControllerMapFunc1(1);
        modulesController.getPreferencesHelper().setControllerMapKey1(KeyEvent.KEYCODE_UNKNOWN);
        modulesController.getPreferencesHelper().setControllerMapFunc2(2);
        modulesController.getPreferencesHelper().setControllerMapKey2(KeyEvent.KEYCODE_UNKNOWN);
        modulesController.getPreferencesHelper().setControllerMapFunc3(3);
        modulesController.getPreferencesHelper().setControllerMapKey3(KeyEvent.KEYCODE_UNKNOWN);
        modulesController.getPreferencesHelper().setControllerMapFunc4(3);
        modulesController.getPreferencesHelper().setControllerMapKey4(KeyEvent.KEYCODE_DPAD_LEFT);
        modulesController.getPreferencesHelper().setControllerMapFunc5(5);
        modulesController.getPreferencesHelper().setControllerMapKey5(KeyEvent.KEYCODE_ENTER);
        modulesController.getPreferencesHelper().setControllerMapFunc6(4);
        modulesController.getPreferencesHelper().setControllerMapKey6(KeyEvent.KEYCODE_DPAD_RIGHT);
        modulesController.getPreferencesHelper().setControllerMapFunc7(7);
        modulesController.getPreferencesHelper().setControllerMapKey7(KeyEvent.KEYCODE_DPAD_DOWN);
        modulesController.getPreferencesHelper().setControllerMapFunc8(8);
        modulesController.getPreferencesHelper().setControllerMapKey8(KeyEvent.KEYCODE_DPAD_UP);

        // Roadbook slots 1 to 5 bind the d-pad and Enter, with slot 5 (DPAD_LEFT) on function 8.
        // Slots 6 to 8 are set to function 0 with KEYCODE_UNKNOWN.
        modulesController.getPreferencesHelper().setControllerRbFunc1(1);
        modulesController.getPreferencesHelper().setControllerRbKey1(KeyEvent.KEYCODE_DPAD_UP);
        modulesController.getPreferencesHelper().setControllerRbFunc2(2);
        modulesController.getPreferencesHelper().setControllerRbKey2(KeyEvent.KEYCODE_DPAD_DOWN);
        modulesController.getPreferencesHelper().setControllerRbFunc3(3);
        modulesController.getPreferencesHelper().setControllerRbKey3(KeyEvent.KEYCODE_ENTER);
        modulesController.getPreferencesHelper().setControllerRbFunc4(4);
        modulesController.getPreferencesHelper().setControllerRbKey4(KeyEvent.KEYCODE_DPAD_RIGHT);
        modulesController.getPreferencesHelper().setControllerRbFunc5(8);
        modulesController.getPreferencesHelper().setControllerRbKey5(KeyEvent.KEYCODE_DPAD_LEFT);
        modulesController.getPreferencesHelper().setControllerRbFunc6(0);
        modulesController.getPreferencesHelper().setControllerRbKey6(KeyEvent.KEYCODE_UNKNOWN);
        modulesController.getPreferencesHelper().setControllerRbFunc7(0);
        modulesController.getPreferencesHelper().setControllerRbKey7(KeyEvent.KEYCODE_UNKNOWN);
        modulesController.getPreferencesHelper().setControllerRbFunc8(0);
        modulesController.getPreferencesHelper().setControllerRbKey8(KeyEvent.KEYCODE_UNKNOWN);

        // Remote 3 turns panning off, unlike the remotes 1 and 2 set. Double tap is off in both.
        modulesController.getPreferencesHelper().setControllerAdvancedDisablePanning(true);
        modulesController.getPreferencesHelper().setControllerDoubleTap(false);

    }

    /**
     * Passes a key code to the selected category. It is ignored before any entry has been clicked,
     * and ControllerSetupData also ignores it until that entry's view has been built.
     */
    public void sendKey(int pressCode) {
        if (controllerSetupData != null) {
            controllerSetupData.setKey(pressCode);
        }
    }
}
