package com.renvaren.dmd2launcher.Libs.PowerBox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.types.grid_selection;
import com.renvaren.dmd2launcher.Libs.PowerBox.Settings.PowerBoxSettingsView;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.Settings.RoadbookSettingsInterface;
import com.renvaren.dmd2launcher.Utils.BluetoothUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The PowerBox, a relay box of six switches with two profiles and an idle state: the chosen
 * device, the switch names and the states are kept in the profile preferences and handed to the
 * listeners (the home widget). The box's own radio protocol isn't in the tree, so the states
 * aren't sent on to a device.
 */
public class PowerBoxManager implements RoadbookSettingsInterface {

    private final ModulesController modulesController;
    private final List<PowerBoxInterface> listeners = new ArrayList<>();
    private PowerBoxSettingsView settingsView;
    private DMDDialog dialog;

    public PowerBoxManager(ModulesController modulesController) {
        this.modulesController = modulesController;
    }

    private SharedPreferences preferences() {
        return modulesController.getPreferencesHelper().getPreferencesProfile();
    }

    public boolean isDeviceSetup() {
        return !preferences().getString("powerbox_device_address", "").isEmpty();
    }

    public void addListener(PowerBoxInterface listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        sendStates(listener);
    }

    public void removeListener(PowerBoxInterface listener) {
        listeners.remove(listener);
    }

    /** Hands the kept states of the chosen box to the listeners. */
    public void connectToPowerBox() {
        for (PowerBoxInterface listener : new ArrayList<>(listeners)) sendStates(listener);
    }

    private void sendStates(PowerBoxInterface listener) {
        SharedPreferences p = preferences();
        listener.setSelectedProfile(p.getInt("powerbox_profile", 1));
        listener.setIdleState(Boolean.parseBoolean(p.getString("powerbox_idle_state", "false")));
        for (int i = 1; i <= 6; i++) {
            listener.setSwitchName(i, p.getString("powerbox_switchname_" + i, "Switch " + i));
            listener.setSwitchState(i, p.getBoolean(switchKey(i), false));
        }
    }

    private String switchKey(int switchNumber) {
        return "profile" + preferences().getInt("powerbox_profile", 1) + "_sw" + switchNumber;
    }

    public void toggleButtonState(int switchNumber) {
        boolean state = !preferences().getBoolean(switchKey(switchNumber), false);
        preferences().edit().putBoolean(switchKey(switchNumber), state).apply();
        for (PowerBoxInterface listener : new ArrayList<>(listeners)) listener.setSwitchState(switchNumber, state);
    }

    public void toggleIdleState() {
        setIdleState(!Boolean.parseBoolean(preferences().getString("powerbox_idle_state", "false")));
    }

    public void setIdleState(boolean idle) {
        preferences().edit().putString("powerbox_idle_state", String.valueOf(idle)).apply();
        for (PowerBoxInterface listener : new ArrayList<>(listeners)) listener.setIdleState(idle);
    }

    /** Switches between profile 1 and 2; each profile keeps its own switch states. */
    public void selectProfile() {
        int profile = preferences().getInt("powerbox_profile", 1) == 1 ? 2 : 1;
        preferences().edit().putInt("powerbox_profile", profile).apply();
        connectToPowerBox();
    }

    public void setSwitchName(int switchNumber) {
        closeDialog();
        String cancel = modulesController.getContext().getString(R.string.cancel);
        dialog = modulesController.getDialogManager().inputTwoButtonDialog(answer -> {
            closeDialog();
            if (answer.equals(cancel) || answer.trim().isEmpty()) return;
            preferences().edit().putString("powerbox_switchname_" + switchNumber, answer).apply();
            for (PowerBoxInterface listener : new ArrayList<>(listeners)) listener.setSwitchName(switchNumber, answer);
        }, modulesController.getContext().getString(R.string.home_widget_powerbox_title), "",
                modulesController.getContext().getString(R.string.save), cancel,
                preferences().getString("powerbox_switchname_" + switchNumber, "Switch " + switchNumber), null, false, true, true);
    }

    /** Lists the paired Bluetooth devices; the one picked becomes the PowerBox. */
    @SuppressLint("MissingPermission")
    public void startSetupDialog() {
        closeDialog();
        List<grid_selection.GridItem> devices = new ArrayList<>();
        java.util.Map<String, String> names = new java.util.HashMap<>();
        String save = modulesController.getContext().getString(R.string.save);
        BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter(modulesController.getContext());
        try {
            if (adapter != null && adapter.getBondedDevices() != null) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    String name = device.getName() == null ? device.getAddress() : device.getName();
                    devices.add(new grid_selection.GridItem(device.getAddress(), name, null));
                    names.put(device.getAddress(), name);
                }
            }
        } catch (SecurityException ignored) {
            // no Bluetooth permission: the list stays empty
        }
        dialog = modulesController.getDialogManager().gridSelectionDialog(new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String button, List<grid_selection.GridItem> selected) {
                closeDialog();
                if (!save.equals(button) || selected == null || selected.isEmpty()) return;
                preferences().edit().putString("powerbox_device_address", selected.get(0).getId())
                        .putString("powerbox_device_name", names.get(selected.get(0).getId())).apply();
                connectToPowerBox();
            }
        }, save, modulesController.getContext().getString(R.string.cancel), devices, Collections.emptySet(), true);
    }

    public void showSettings() {
        if (settingsView == null) settingsView = new PowerBoxSettingsView(modulesController, this);
        settingsView.loadView();
    }

    @Override
    public void closeSettings() {
        connectToPowerBox();
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.close();
            dialog = null;
        }
    }

    public void close() {
        closeDialog();
        listeners.clear();
    }
}
