/*
 * Decides whether a paired controller is present by scanning bonded Bluetooth device names on a
 * background thread. It reports the result to the registered listener and stores it in
 * MainActivity's static fields and in preferences. The matched name also sets the TerrainGenTwo
 * and AdvCtrl flags. Without the connect permission or an adapter, it reports the last stored
 * state instead. setListener must come first, because the reporting paths call the listener with
 * no null check.
 */
package com.renvaren.dmd2launcher.Global.Classes;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.renvaren.dmd2launcher.MainActivity;

import java.util.Set;

public class CheckForCarpe {

    public interface CheckForCarpeInterface {
        void ReportCarpeStatus(boolean status);
    }

    private CheckForCarpe.CheckForCarpeInterface status;

    public void setListener(CheckForCarpe.CheckForCarpeInterface listener) {
        status = listener;
    }

    public void getCarpeState(final Context context) {
        // From Android S, reading bonded devices needs BLUETOOTH_CONNECT; older versions skip the
        // check. Only this fallback branch calls the listener on the caller's thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            Thread thread = new Thread(() -> {
                try {
                    BluetoothAdapter bluetoothAdapter = null;
                    boolean Sw = true;
                    boolean found = false;


                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


                    if (bluetoothAdapter != null) {
                        // Reset first, so a scan with no match leaves TerrainGenTwo false. Later
                        // matches overwrite it, so the last matching device in iteration order
                        // decides. AdvCtrl is only ever set true here.
                        MainActivity.TerrainGenTwo = false;

                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                        if (pairedDevices != null && !pairedDevices.isEmpty()) {
                            for (BluetoothDevice device : pairedDevices) {
                                if (device != null && device.getName() != null) {
                                    // Names are compared exactly, except the "Terrain Comman"
                                    // text, which matches anywhere in the name.
                                    if ((device.getName().equals("CICTRL") || device.getName().equals("CICtrl") || device.getName().equals("TERRAIN"))) {
                                        found = true;
                                        MainActivity.TerrainGenTwo = false;
                                    } else if (device.getName().contains("Terrain Comman")) {
                                        found = true;
                                        MainActivity.TerrainGenTwo = true;
                                    } else if (device.getName().equals("AdvCtrl")) {
                                        found = true;
                                        MainActivity.TerrainGenTwo = true;
                                        MainActivity.AdvCtrl = true;
                                    }
                                }
                            }
                        } else {
                            found = false;
                        }
                    } else {
                        Sw = false;
                        found = false;
                    }

                    // Sw is false only when there is no adapter. A scan that finds nothing still
                    // stores false as the new known state.
                    if (Sw) {
                        MainActivity.isCarpeOn = found;
                        status.ReportCarpeStatus(found);

                        PreferencesInstance.getInstance().editor.putBoolean("CARPEWASPRESENT", found);
                        PreferencesInstance.getInstance().editor.putBoolean("ISTERRAIN", MainActivity.TerrainGenTwo);
                        PreferencesInstance.getInstance().editor.apply();
                    } else {
                        // No adapter available: fall back to the last known state
                        MainActivity.TerrainGenTwo = PreferencesInstance.getInstance().Preferences.getBoolean("ISTERRAIN", false);
                        status.ReportCarpeStatus(PreferencesInstance.getInstance().Preferences.getBoolean("CARPEWASPRESENT", false));
                    }

                } catch (Exception ex) {
                    // An exception ends the thread without calling the listener.
                    Log.v("DMD2", "Exception BT " + ex.toString());
                }
            });

            thread.start();
        } else {
            // No permission to read paired devices: fall back to the last known state
            MainActivity.TerrainGenTwo = PreferencesInstance.getInstance().Preferences.getBoolean("ISTERRAIN", false);
            status.ReportCarpeStatus(PreferencesInstance.getInstance().Preferences.getBoolean("CARPEWASPRESENT", false));
        }
    }
}
