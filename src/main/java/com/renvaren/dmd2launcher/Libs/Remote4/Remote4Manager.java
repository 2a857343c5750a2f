/*
 * Finds the bonded Bluetooth device named exactly "DMD-Remote4", opens a Bluetooth LE GATT
 * connection to it, and once services are discovered turns on notifications from its TX
 * characteristic, whose values are only logged as UTF-8 text. The shared state is mConnectedGatt.
 * connectToPowerBox and the connect callback set it, close() and the disconnect callback clear it,
 * and isConnected reads it to skip a second connection. The calls must run in this order:
 * connectGatt, then the STATE_CONNECTED callback, then discoverServices, then
 * onServicesDiscovered, then enableTXNotification. Until services are discovered, getService finds
 * nothing, so writeRXCharacteristic returns false.
 */
package com.renvaren.dmd2launcher.Libs.Remote4;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.Utils.BluetoothUtil;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class Remote4Manager {

    /**
     * The service that holds both characteristics: the app writes to RX_CHAR_UUID and the device
     * notifies on TX_CHAR_UUID.
     */
    public final static UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the remote side to start sending notifications.
     */
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Non-null from connectGatt() until disconnect or close(). It is volatile
     * because GATT callbacks and callers run on different threads.
     */
    private volatile BluetoothGatt mConnectedGatt;

    /**
     * Supplies the Context for Bluetooth and permission calls, and the view model used to ask for
     * Bluetooth to be enabled.
     */
    private final ModulesController modulesController;

    public Remote4Manager(ModulesController modulesController) {
        this.modulesController = modulesController;
    }

    public void connectToRemote() {
        // Checked on the caller's thread, before the thread starts; connectToPowerBox checks again
        // under its lock.
        if (!isConnected()) {
            new Thread(() -> {
                BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(modulesController.getContext());
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isEnabled()) {
                        // On Android 12 and later, without BLUETOOTH_CONNECT the thread returns
                        // silently and nothing is reported.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(modulesController.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice result = null;
                        if (bondedDevices != null && !bondedDevices.isEmpty()) {
                            for (BluetoothDevice device : bondedDevices) {
                                // Takes the first bonded device whose name matches and whose
                                // address is non-null; if several share the name, the Set's
                                // iteration order decides.
                                if (device.getAddress() != null && "DMD-Remote4".equals(device.getName())) {
                                    result = device;
                                    break;
                                }
                            }
                        }
                        if (result != null) {
                            connectToPowerBox(result);
                        }
                    } else {
                        // With the adapter off, no connection is tried; the view model is asked to
                        // run "enable_bt" and the caller must call connectToRemote again later.
                        modulesController.getViewModel().doAction("enable_bt");
                    }
                }
            }).start();
        }
    }

    /**
     * synchronized so that two callers on the same instance cannot both pass isConnected and open
     * two GATT clients.
     */
    public synchronized void connectToPowerBox(BluetoothDevice device) {
        if (isConnected()) {
            return;
        }
        Log.v("Remote4Connect", "Connecting to PowerBox GATT");
        // autoConnect=true makes Android connect when the device becomes available instead of
        // trying once directly; TRANSPORT_LE forces the LE transport.
        mConnectedGatt = device.connectGatt(modulesController.getContext(), true, callBack, BluetoothDevice.TRANSPORT_LE);
    }

    private boolean isConnected() {
        return mConnectedGatt != null;
    }

    public void close() {
        Log.v("Remote4Connect", "Disconnecting from PowerBox GATT");
        // Read into a local once, so that a disconnect callback nulling the field between the
        // check and the calls cannot cause a NullPointerException.
        BluetoothGatt gatt = mConnectedGatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            mConnectedGatt = null;
        }
    }

    private final BluetoothGattCallback callBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked; only the new state decides.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v("Remote4Connect", "Gat Connected");
                mConnectedGatt = gatt;
                // The discovery result arrives later in onServicesDiscovered on the callback
                // thread.
                mConnectedGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.v("Remote4Connect", "Gat Disconnected");
                // Closing releases this client, and clearing the field lets a later
                // connectToRemote start a new connection.
                gatt.close();
                mConnectedGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.v("Remote4Connect", "Got Services");

            // Runs whatever the discovery status is; if the service or characteristic is absent,
            // enableTXNotification just returns.
            enableTXNotification();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            super.onCharacteristicRead(gatt, characteristic, value, status);
            Log.v("Remote4Connect", "onCharacteristicRead");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Incoming TX notifications are decoded as UTF-8 and logged; nothing else consumes
            // them.
            Log.v("Remote4Connect", "Got Read Change: " + new String(value, StandardCharsets.UTF_8));
        }
    };

    /**
     * Both steps are needed: setCharacteristicNotification makes the local stack deliver
     * callbacks, and the CCCD write makes the device send them.
     */
    private void enableTXNotification() {
        if (mConnectedGatt != null) {
            BluetoothGattService rxService = mConnectedGatt.getService(RX_SERVICE_UUID);
            if (rxService == null) {
                return;
            }
            BluetoothGattCharacteristic txChar = rxService.getCharacteristic(TX_CHAR_UUID);
            if (txChar == null) {
                return;
            }
            mConnectedGatt.setCharacteristicNotification(txChar, true);

            BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
            // Android 13 and later pass the value directly to writeDescriptor; older versions
            // store it on the descriptor first and then write it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mConnectedGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mConnectedGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Returns true only if the write was accepted: on Android 13 and later when the status code
     * equals SUCCESS, on older versions from the boolean result. It returns false when not
     * connected or when the service or characteristic is missing.
     */
    private boolean writeRXCharacteristic(byte[] value) {
        if (mConnectedGatt != null) {
            BluetoothGattService rxService = mConnectedGatt.getService(RX_SERVICE_UUID);
            if (rxService == null) {
                return false;
            }

            BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(RX_CHAR_UUID);
            if (rxChar == null) {
                return false;
            }

            boolean status;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                status = mConnectedGatt.writeCharacteristic(rxChar, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            } else {
                rxChar.setValue(value);
                status = mConnectedGatt.writeCharacteristic(rxChar);
            }
            return status;
        }
        return false;
    }
}
