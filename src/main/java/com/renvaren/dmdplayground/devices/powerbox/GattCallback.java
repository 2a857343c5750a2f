/*
 * Routes Android GATT events for one session into the PowerBoxClient that created it, reading and
 * changing that client's public fields directly. A successful link moves through these steps:
 * connected, service discovery, owner.enableTxNotification, a confirmed descriptor write, and then
 * the connected flag is set, listeners are told and the startup commands are queued. Each write
 * completion frees the single write slot and pulls the next queued payload. Failures and drops
 * clear the queue and session flags and close the handle. A redial is scheduled only when the
 * failing handle is still the client's current one.
 */
package com.renvaren.dmdplayground.devices.powerbox;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

/**
 * GATT callbacks for the PowerBox session.
 */
public class GattCallback extends BluetoothGattCallback {

    /**
     * The client whose session fields every callback here reads and changes, so one instance
     * serves exactly one client.
     */
    private final PowerBoxClient owner;

    public GattCallback(PowerBoxClient owner) {
        this.owner = owner;
    }

    /**
     * Treats each notification as one complete message: the bytes are decoded as UTF-8 and passed
     * on at once, with nothing carried over between notifications.
     */
    public final void handleNotification(byte[] value) {
        String s = new String(value,
                java.nio.charset.StandardCharsets.UTF_8);
        android.util.Log.d("PowerBoxClient",
                "onCharacteristicChanged value=" + s);
        owner.handleIncomingLine(s);
    }

    /**
     * Notification via the pre-API-33 callback.
     */
    @Override public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic c) {
        // The older callback reads the value from the characteristic object, and that value can be
        // null; a null value is skipped.
        byte[] v = c.getValue();
        if (v != null) {
            handleNotification(v);
        }
    }

    /**
     * Notification via the API 33+ callback.
     */
    @Override public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic c, byte[] value) {
        handleNotification(value);
    }

    @Override public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic c, int status) {
        android.util.Log.d("PowerBoxClient",
                "onCharacteristicWrite status=" + status);
        // A failed write is only logged. The slot is freed and the queue advances either way, so
        // the failed payload is not retried.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            android.util.Log.e("PowerBoxClient",
                    "Characteristic write failed, status=" + status);
        }
        owner.writePending = false;
        owner.writeNext();
    }

    @Override public void onConnectionStateChange(BluetoothGatt gatt,
            int status, int newState) {
        android.util.Log.d("PowerBoxClient",
                "onConnectionStateChange status=" + status
                        + " newState=" + PowerBoxClient.describeDirect(newState));
        // Any non-success status is handled as a drop, whatever newState reports, and the queue
        // and flags are cleared even for a stale handle.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            android.util.Log.e("PowerBoxClient",
                    "GATT failed, status=" + status
                            + " (133=GATT_ERROR usually means out-of-range or pairing-required)");
            owner.writeQueue.clear();
            owner.writePending = false;
            owner.notifyArming = false;
            owner.connected = false;
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
            // A late callback from a handle the client has already replaced must not null out or
            // redial over the newer session, so the check is by identity.
            boolean currentSession = owner.gatt == gatt;
            if (currentSession) {
                owner.gatt = null;
            }
            // Posted so the flag reset and the task cancellation run on the client's main-thread
            // handler after this callback returns.
            owner.handler.post(owner::resetSessionFlags);
            owner.dispatchConnected(false);
            if (currentSession) {
                owner.handler.post(owner::scheduleRedial);
            }
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // External-control guard: Mini Launcher may claim the
            // PowerBox while our connect is in flight.
            java.util.function.BooleanSupplier ext = owner.externalOwner;
            // If the external launcher has claimed the box while this connect was in flight, the
            // handle is released on a background worker. No discovery is started.
            if (ext != null && ext.getAsBoolean()) {
                android.util.Log.i("PowerBoxClient",
                        "GATT connected but Mini Launcher owns the box — closing");
                if (owner.gatt == gatt) {
                    owner.gatt = null;
                }
                com.renvaren.dmdplayground.devices.camera.BackgroundRunner.post(() -> {
                    try {
                        gatt.disconnect();
                    } catch (Exception ignored) {
                    }
                    try {
                        gatt.close();
                    } catch (Exception ignored) {
                    }
                });
                return;
            }
            android.util.Log.d("PowerBoxClient",
                    "GATT connected — requesting service discovery");
            // Adopts this handle as the current session, so writes and the later identity checks
            // in this class match it.
            owner.gatt = gatt;
            try {
                // Only whether the request was accepted is logged here; the outcome arrives in
                // onServicesDiscovered.
                boolean ok = gatt.discoverServices();
                android.util.Log.d("PowerBoxClient",
                        "discoverServices returned " + ok);
            } catch (Exception ex) {
                android.util.Log.w("PowerBoxClient",
                        "discoverServices failed", ex);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            android.util.Log.d("PowerBoxClient",
                    "GATT disconnected");
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
            // A stale handle is only closed. Only the current session resets its state, notifies
            // listeners and schedules a redial.
            boolean currentSession = owner.gatt == gatt;
            if (currentSession) {
                owner.gatt = null;
                owner.writeQueue.clear();
                owner.writePending = false;
                owner.notifyArming = false;
                owner.connected = false;
                owner.handler.post(owner::resetSessionFlags);
                owner.dispatchConnected(false);
                owner.handler.post(owner::scheduleRedial);
            }
        }
    }

    @Override public void onDescriptorWrite(BluetoothGatt gatt,
            BluetoothGattDescriptor d, int status) {
        android.util.Log.d("PowerBoxClient",
                "onDescriptorWrite status=" + status + " uuid=" +
                        (d != null ? d.getUuid() : null));
        // Cleared before the status check, so writeBytes stops refusing payloads whether or not
        // arming succeeded.
        owner.notifyArming = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            android.util.Log.e("PowerBoxClient",
                    "Descriptor write failed, status=" + status
                            + " — notifications NOT armed");
            owner.abortSession("CCCD write failed, status=" + status);
            return;
        }

        // Full success: a connected-and-subscribed session resets the
        // rebuild count and the redial backoff.
        owner.rebuildCount = 0;
        // Posted because scheduleRedial increments this counter on the handler thread, so both
        // updates stay on one thread.
        owner.handler.post(() -> owner.redialAttempts = 0);

        // Set before dispatch and before the startup commands. enqueueWrite starts the first write
        // at once, now that notifyArming is false.
        owner.connected = true;
        android.util.Log.d("PowerBoxClient",
                "Notifications armed — marking connected and sending 91/92/93");
        owner.dispatchConnected(true);
        owner.sendInitialCommands();
    }

    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        android.util.Log.d("PowerBoxClient",
                "onServicesDiscovered status=" + status +
                        " serviceCount=" + (gatt.getServices() != null
                        ? gatt.getServices().size() : 0));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            android.util.Log.e("PowerBoxClient",
                    "Service discovery failed, status=" + status);
            owner.abortSession("service discovery failed, status="
                    + status);
            return;
        }

        if (gatt.getServices() != null) {
            for (BluetoothGattService s : gatt.getServices()) {
                android.util.Log.d("PowerBoxClient",
                        "  service " + s.getUuid());
            }
        }
        BluetoothGattService uart = gatt.getService(PowerBoxClient.UART_SERVICE_UUID);
        android.util.Log.d("PowerBoxClient",
                "Nordic UART service present=" + (uart != null));
        if (uart != null) {
            BluetoothGattCharacteristic rx = uart.getCharacteristic(PowerBoxClient.RX_CHARACTERISTIC_UUID);
            BluetoothGattCharacteristic tx = uart.getCharacteristic(PowerBoxClient.TX_CHARACTERISTIC_UUID);
            android.util.Log.d("PowerBoxClient",
                    "  RX char=" + (rx != null) + " TX char=" + (tx != null));
        }

        // Runs even when the UART service was not found. enableTxNotification then aborts the
        // session with its own missing-service reason, which uses up one rebuild.
        owner.enableTxNotification();
    }
}
