package com.renvaren.dmd2launcher.RemoteNotifications;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.renvaren.dmd2launcher.RootView.NotificationManagerForMainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Reads an iPhone's notifications over Bluetooth LE through Apple's Notification Center Service
 * (ANCS): each notification added on the phone is asked for its app, title and message, and handed
 * to the launcher as "title!@&message!@&CATEGORY!@&app".
 */
@SuppressLint("MissingPermission")
public class iPhoneConnector {

    static final UUID ANCS_SERVICE = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
    static final UUID NOTIFICATION_SOURCE = UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
    static final UUID CONTROL_POINT = UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
    static final UUID DATA_SOURCE = UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String[] CATEGORIES = {"OTHER", "INCOMING_CALL", "MISSED_CALL", "VOICEMAIL", "SOCIAL", "SCHEDULE",
            "EMAIL", "NEWS", "HEALTH_AND_FITNESS", "BUSINESS_AND_FINANCE", "LOCATION", "ENTERTAINMENT"};

    private BluetoothGatt gatt;
    private NotificationManagerForMainActivity notifications;
    // GATT allows one write at a time: descriptor and control point writes wait here
    private final Queue<Runnable> writes = new ArrayDeque<>();
    private boolean writing;
    private final java.util.Map<Long, String> categoryByUid = new java.util.HashMap<>();
    private final ByteArrayOutputStream response = new ByteArrayOutputStream();

    public void connectToIPhone(Context context, BluetoothDevice device, NotificationManagerForMainActivity notificationManager) {
        notifications = notificationManager;
        gatt = device.connectGatt(context, true, callback);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private synchronized void queueWrite(Runnable write) {
        writes.add(write);
        if (!writing) nextWrite();
    }

    private synchronized void nextWrite() {
        Runnable next = writes.poll();
        writing = next != null;
        if (next != null) next.run();
    }

    private void subscribe(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return;
        queueWrite(() -> {
            g.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
            if (config == null) {
                nextWrite();
                return;
            }
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
        });
    }

    /** Command 0 (get notification attributes): app identifier, title (up to 64 bytes), message (up to 256). */
    static byte[] attributesRequest(long uid) {
        return new byte[]{0, (byte) uid, (byte) (uid >> 8), (byte) (uid >> 16), (byte) (uid >> 24),
                0, 1, 64, 0, 3, (byte) 0x00, (byte) 0x01};
    }

    /**
     * Parses a complete get-attributes answer (command, uid, then id + 16-bit little-endian length +
     * bytes per attribute) into "title!@&message!@&CATEGORY!@&app"; null while it is still partial.
     */
    static String parseAttributes(byte[] data, java.util.Map<Long, String> categoryByUid) {
        if (data.length < 5 || data[0] != 0) return null;
        long uid = (data[1] & 0xFFL) | (data[2] & 0xFFL) << 8 | (data[3] & 0xFFL) << 16 | (data[4] & 0xFFL) << 24;
        String app = null, title = null, message = null;
        int i = 5;
        for (int attribute = 0; attribute < 3; attribute++) {
            if (i + 3 > data.length) return null;
            int id = data[i];
            int length = (data[i + 1] & 0xFF) | (data[i + 2] & 0xFF) << 8;
            if (i + 3 + length > data.length) return null;
            String value = new String(data, i + 3, length, StandardCharsets.UTF_8);
            if (id == 0) app = value;
            else if (id == 1) title = value;
            else if (id == 3) message = value;
            i += 3 + length;
        }
        String category = categoryByUid.remove(uid);
        return title + "!@&" + message + "!@&" + (category == null ? "OTHER" : category) + "!@&" + app;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (iPhoneConnector.this) {
                    writes.clear();
                    writing = false;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService ancs = g.getService(ANCS_SERVICE);
            if (ancs == null) return;
            subscribe(g, ancs.getCharacteristic(DATA_SOURCE));
            subscribe(g, ancs.getCharacteristic(NOTIFICATION_SOURCE));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            nextWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            nextWrite();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value == null) return;
            if (NOTIFICATION_SOURCE.equals(characteristic.getUuid())) {
                // event id, flags, category id, category count, notification uid; event 0 is "added"
                if (value.length < 8 || value[0] != 0) return;
                long uid = (value[4] & 0xFFL) | (value[5] & 0xFFL) << 8 | (value[6] & 0xFFL) << 16 | (value[7] & 0xFFL) << 24;
                int category = value[2] & 0xFF;
                synchronized (categoryByUid) {
                    categoryByUid.put(uid, category < CATEGORIES.length ? CATEGORIES[category] : "OTHER");
                }
                BluetoothGattCharacteristic controlPoint = g.getService(ANCS_SERVICE).getCharacteristic(CONTROL_POINT);
                if (controlPoint == null) return;
                queueWrite(() -> {
                    controlPoint.setValue(attributesRequest(uid));
                    g.writeCharacteristic(controlPoint);
                });
            } else if (DATA_SOURCE.equals(characteristic.getUuid())) {
                // an answer may come in several pieces
                String text;
                synchronized (categoryByUid) {
                    response.write(value, 0, value.length);
                    text = parseAttributes(response.toByteArray(), categoryByUid);
                    if (text != null) response.reset();
                }
                if (text != null && notifications != null) notifications.newNotificationiOS(text);
            }
        }
    };
}
