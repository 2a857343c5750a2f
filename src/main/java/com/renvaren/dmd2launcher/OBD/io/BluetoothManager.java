/*
 * Creates an RFCOMM socket to a Bluetooth device for a fixed service UUID. It returns null, rather
 * than throwing, when the connect permission is missing or socket creation fails.
 */
package com.renvaren.dmd2launcher.OBD.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.UUID;

public class BluetoothManager {

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static BluetoothSocket connect(Context context, BluetoothDevice dev) throws IOException {
        // The BLUETOOTH_CONNECT runtime permission only exists from API 31, so older versions skip
        // the check.
        if (Build.VERSION.SDK_INT < 31 || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            BluetoothSocket sock;
            try {
                Log.v("OBDService", "Trying to create socket");
                // This only creates the socket. Opening the link takes a separate connect() call
                // on it.
                sock = dev.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Log.v("OBDService", "Socket's create() method failed: " + e.getMessage());
                // Callers must check for null here as well as catching IOException.
                return null;
            }
            return sock;
        }else{
            Log.v("OBDService", "Permission missing");
            return null;
        }
    }

}
