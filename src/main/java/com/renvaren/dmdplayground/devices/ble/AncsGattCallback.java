package com.renvaren.dmdplayground.devices.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

public class AncsGattCallback extends BluetoothGattCallback {

    public AncsGattCallback(AncsConnection owner) {
        this.owner = owner;
    }

    private final AncsConnection owner;
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Events from a client that is no longer current are dropped and that client is closed.
        // With no current client, any event is accepted.
        if (AncsConnection.getGatt(owner) != null && g != AncsConnection.getGatt(owner)) {
            Log.i("ANCS", "onConnectionStateChange from stale gatt — closing it");
            try { g.close(); } catch (Exception ignored) {}
            return;
        }
        Log.i("ANCS", "onConnectionStateChange: status=" + status + " newState=" + newState);

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            AncsConnection.setGatt(owner, g);
            AncsConnection.setConnectedAt(owner, SystemClock.elapsedRealtime());
            // Each connection starts unproven unless this bond was already seen to encrypt;
            // markEncryptionProven clears the flag.
            AncsConnection.setUnencryptedConnection(owner, !AncsConnection.isEncryptsOverLe(owner));
            AncsConnection.setGattRetried(owner, false);
            // Reaching STATE_CONNECTED proves the bond carries GATT. Persisting it disarms
            // bondedUnreachableTask for this address in later processes too.
            AncsConnection.setLeCapable(owner, true);
            owner.persistLeCapable(AncsConnection.getDevice(owner) != null ? AncsConnection.getDevice(owner).getAddress() : null, true);
            AncsConnection.getMainHandler(owner).removeCallbacks(AncsConnection.getBondedUnreachableTask(owner));
            AncsConnection.StateListener l = AncsConnection.getStateListener(owner);
            if (l != null) {
                String name = g.getDevice() != null
                        ? g.getDevice().getName() : "iPhone";
                AncsConnection.getMainHandler(owner).post(() -> l.onConnected(name));
            }
            // Discovery waits 1600 ms and is skipped if the connection was replaced meanwhile.
            AncsConnection.getMainHandler(owner).postDelayed(() -> {
                if (AncsConnection.getGatt(owner) == g) g.discoverServices();
            }, 1600L);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            long heldMs = AncsConnection.getConnectedAt(owner) > 0
                    ? SystemClock.elapsedRealtime() - AncsConnection.getConnectedAt(owner) : -1;
            AncsConnection.setConnectedAt(owner, 0L);
            Log.i("ANCS", "DISCONNECT reason=" + AncsConnection.statusName(status)
                    + " heldMs=" + heldMs
                    + " ancsEverReady=" + AncsConnection.isAncsReady(owner)
                    + " attempt=" + AncsConnection.getRetryCount(owner));
            // The client is closed on every disconnect; startGattConnection creates a new one on
            // reconnect.
            try {
                g.disconnect();
            } catch (Exception ignored) {
            }
            try {
                g.close();
            } catch (Exception ignored) {
            }
            if (AncsConnection.getGatt(owner) == g) AncsConnection.setGatt(owner, null);
            AncsConnection.setAncsService(owner, null);
            // Fetch state is reset on the main handler, where the queue is otherwise managed.
            AncsConnection.getMainHandler(owner).post(() -> owner.resetFetchState());
            AncsConnection.StateListener l = AncsConnection.getStateListener(owner);
            if (l != null) {
                AncsConnection.getMainHandler(owner).post(() -> l.onDisconnected());
            }
            // timeoutStreak counts consecutive status-8 disconnects; any other status ends the
            // streak.
            if (status == 0x08 /* GATT_CONN_TIMEOUT, hidden in the SDK */) {
                AncsConnection.setTimeoutStreak(owner, AncsConnection.getTimeoutStreak(owner) + 1);
            } else {
                AncsConnection.setTimeoutStreak(owner, 0);
            }
            // Count bonded connections that ended without ever proving encryption.
            boolean heldRealLink = AncsConnection.isUnencryptedConnection(owner);
            AncsConnection.setUnencryptedConnection(owner, false);
            // Only a bonded, adapter-on connection that never proved encryption counts. The sixth
            // in a row (1/6 … 6/6) hands over to LE bonding and skips the retry scheduling below.
            if (heldRealLink && AncsConnection.getDevice(owner) != null
                    && owner.isAdapterOn() && !AncsConnection.isEncryptsOverLe(owner)
                    && AncsConnection.getDevice(owner).getBondState()
                    == BluetoothDevice.BOND_BONDED) {
                AncsConnection.setUnencryptedStreak(owner, AncsConnection.getUnencryptedStreak(owner) + 1);
                Log.i("ANCS", "connection ended unencrypted (" + AncsConnection.getUnencryptedStreak(owner) + "/6)");
                if (AncsConnection.getUnencryptedStreak(owner) >= 6) {
                    int streak = AncsConnection.getUnencryptedStreak(owner);
                    AncsConnection.getMainHandler(owner).removeCallbacks(AncsConnection.getReconnectTask(owner));
                    AncsConnection.getMainHandler(owner).post(() -> owner.escalateToLeBonding(
                            streak + " connects in a row never encrypted — bond has no LE key"));
                    return;
                }
            }
            // With the adapter off no attempt is spent and no reconnect is queued.
            if (AncsConnection.getDevice(owner) != null && !owner.isAdapterOn()) {
                Log.i("ANCS", "adapter not ON — deferring reconnect until STATE_ON");
                AncsConnection.getMainHandler(owner).removeCallbacks(AncsConnection.getReconnectTask(owner));
                // The retry budget is left untouched while the adapter is off.
            } else if (AncsConnection.getDevice(owner) != null && AncsConnection.getRetryCount(owner) < 12) {
                // This is the same linear backoff as scheduleRetry, with RECONNECT_MAX 12 and
                // RECONNECT_MS 2000 written out as literals. Keep the two in step.
                AncsConnection.setRetryCount(owner, AncsConnection.getRetryCount(owner) + 1);
                AncsConnection.getMainHandler(owner).removeCallbacks(AncsConnection.getReconnectTask(owner));
                AncsConnection.getMainHandler(owner).postDelayed(AncsConnection.getReconnectTask(owner), 2000L * AncsConnection.getRetryCount(owner));
            } else if (AncsConnection.getDevice(owner) != null && !AncsConnection.isAncsReady(owner)) {
                // After the last attempt, failure is reported only if ANCS never became ready
                // since connect().
                AncsConnection.StateListener failed = AncsConnection.getStateListener(owner);
                if (failed != null) {
                    AncsConnection.getMainHandler(owner).post(() -> failed.onConnectFailed());
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        Log.i("ANCS", "onServicesDiscovered: status=" + status);
        if (status != BluetoothGatt.GATT_SUCCESS) return;
        try {
            // A refused or throwing priority request does not stop the subscription.
            boolean result = g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            Log.i("ANCS", "requestConnectionPriority(BALANCED)=" + result);
        } catch (Exception ignored) {}
        BluetoothGattService ancsService = g.getService(AncsConnection.ancsServiceUuid);
        if (ancsService == null) {
            Log.w("ANCS", "ANCS service not found on device");
            return;
        }
        AncsConnection.setAncsService(owner, ancsService);
        // Lookups may return null; each null is reported through onSubscribeFailed when it is
        // reached.
        AncsConnection.setDataSourceChar(owner, ancsService.getCharacteristic(UUID.fromString("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb")));
        AncsConnection.setControlPointChar(owner, ancsService.getCharacteristic(UUID.fromString("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9")));
        AncsConnection.setNotificationSourceChar(owner, ancsService.getCharacteristic(AncsConnection.notificationSourceUuid));
        Log.i("ANCS", "ANCS chars: dataSource=" + (AncsConnection.getDataSourceChar(owner) != null)
                + " controlPoint=" + (AncsConnection.getControlPointChar(owner) != null)
                + " notifSource=" + (AncsConnection.getNotificationSourceChar(owner) != null));
        // Subscribe Data Source first; Notification Source follows in onDescriptorWrite.
        if (AncsConnection.getDataSourceChar(owner) != null) {
            g.setCharacteristicNotification(AncsConnection.getDataSourceChar(owner), true);
            BluetoothGattDescriptor d = AncsConnection.getDataSourceChar(owner).getDescriptor(AncsConnection.cccdUuid);
            if (d != null) {
                Log.i("ANCS", "Writing Data Source descriptor...");
                // A write that was not even queued counts as a failed subscribe, which earns one
                // cache refresh and rediscovery.
                if (!owner.enableNotifications(g, d)) {
                    owner.onSubscribeFailed(g, "Data Source write not sent");
                }
            } else {
                Log.w("ANCS", "Data Source CCCD descriptor not found!");
                owner.onSubscribeFailed(g, "no Data Source CCCD");
            }
        } else {
            Log.w("ANCS", "Data Source characteristic not found!");
            owner.onSubscribeFailed(g, "no Data Source characteristic");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        // UUID.toString() is lowercase, so the string literals compared below must stay lowercase.
        String uuid = d.getCharacteristic().getUuid().toString();
        Log.i("ANCS", "onDescriptorWrite: status=" + status + " char=" + uuid);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w("ANCS", "Descriptor write FAILED for " + uuid);
            owner.onSubscribeFailed(g, "CCCD write status=" + status);
            return;
        }
        // Any successful CCCD write counts as proof that this bond encrypts over LE.
        owner.markEncryptionProven();
        if (uuid.equals("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb")) {
            Log.i("ANCS", "Data Source subscribed — now subscribing to Notification Source...");
            if (AncsConnection.getNotificationSourceChar(owner) != null) {
                g.setCharacteristicNotification(AncsConnection.getNotificationSourceChar(owner), true);
                BluetoothGattDescriptor nsd = AncsConnection.getNotificationSourceChar(owner).getDescriptor(AncsConnection.cccdUuid);
                if (nsd != null) {
                    if (!owner.enableNotifications(g, nsd)) {
                        owner.onSubscribeFailed(g, "Notification Source write not sent");
                    }
                } else {
                    Log.w("ANCS", "Notification Source CCCD descriptor not found!");
                    owner.onSubscribeFailed(g, "no Notification Source CCCD");
                }
            } else {
                Log.w("ANCS", "notificationSourceChar is null!");
                owner.onSubscribeFailed(g, "no Notification Source characteristic");
            }
        } else if (uuid.equals(AncsConnection.notificationSourceUuid.toString())) {
            // onAncsReady runs before ancsReadyAt is stamped; the backlog window is measured from
            // this stamp.
            owner.onAncsReady();
            AncsConnection.setAncsReadyAt(owner, SystemClock.elapsedRealtime());
            Log.i("ANCS", "Notification Source subscribed — ANCS fully ready, waiting for notifications");
            AncsConnection.getSuppressedCount(owner).set(0);
            if (AncsConnection.getSuppressionEndTask(owner) != null) {
                AncsConnection.getMainHandler(owner).removeCallbacks(AncsConnection.getSuppressionEndTask(owner));
            }
            // Replaces any earlier end task. It runs 250 ms after the window closes and only logs
            // and resets the count.
            AncsConnection.setSuppressionEndTask(owner, () -> {
                int n = AncsConnection.getSuppressedCount(owner).getAndSet(0);
                if (n > 0) {
                    Log.i("ANCS", "Suppressed " + n
                            + " backlog notification(s) in the " + AncsConnection.ACTIVE_WINDOW_MS
                            + "ms post-subscribe window");
                }
            });
            AncsConnection.getMainHandler(owner).postDelayed(AncsConnection.getSuppressionEndTask(owner), AncsConnection.ACTIVE_WINDOW_MS + 250L);
        }
    }

    @Override
    public void onServiceChanged(BluetoothGatt g) {
        // Rebuilds only when no ANCS service is held. It re-subscribes Data Source, and
        // Notification Source follows through onDescriptorWrite.
        if (AncsConnection.getAncsService(owner) == null) {
            BluetoothGattService svc = g.getService(AncsConnection.ancsServiceUuid);
            if (svc != null) {
                AncsConnection.setAncsService(owner, svc);
                AncsConnection.setDataSourceChar(owner, svc.getCharacteristic(UUID.fromString("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb")));
                AncsConnection.setControlPointChar(owner, svc.getCharacteristic(UUID.fromString("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9")));
                AncsConnection.setNotificationSourceChar(owner, svc.getCharacteristic(AncsConnection.notificationSourceUuid));
                if (AncsConnection.getDataSourceChar(owner) != null) {
                    g.setCharacteristicNotification(AncsConnection.getDataSourceChar(owner), true);
                    BluetoothGattDescriptor d = AncsConnection.getDataSourceChar(owner).getDescriptor(AncsConnection.cccdUuid);
                    if (d != null) owner.enableNotifications(g, d);
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        dispatchCharacteristic(gatt, c, value);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // The older overload reads the value from the characteristic; a null value is dropped.
        byte[] value = c.getValue();
        if (value != null) dispatchCharacteristic(g, c, value);
    }

    private void dispatchCharacteristic(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        String uuid = c.getUuid().toString();
        // ANCS traffic arrived, so the link encrypts.
        if (!AncsConnection.isEncryptsOverLe(owner) || AncsConnection.isUnencryptedConnection(owner)) {
            owner.markEncryptionProven();
        }
        if (AncsConnection.notificationSourceUuid.toString().equals(uuid)) {
            owner.onNotificationSourceBytes(g, value);
        } else if ("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb".equals(uuid)) {
            owner.onDataSourceBytes(g, value);
        }
    }
}
