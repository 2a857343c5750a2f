package standin.dji;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmdplayground.devices.camera.dji.DjiPayloads;
import com.renvaren.dmdplayground.devices.camera.dji.DjiTransport;
import com.renvaren.dmdplayground.devices.camera.dji.FrameCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for a DJI action camera (a device): the far end of the GATT link that DjiCameraClient opens. It offers
 * the service FFF0 (commands written to FFF5, frames notified on FFF4 once its CCCD is written) and answers, in the
 * program's frames (FrameCodec) and payloads (DjiPayloads), the client's pairing request (accepted, then the
 * camera's own connection request, which the client acknowledges), the status subscription (then a status push
 * each second while the link is up: recording flag, recorded seconds, mode) and the record command (0 starts,
 * 1 stops). A test hands it each link the client opens with {@link #accept} and puts the callback it returns in
 * the link's place; the camera's side runs on the main looper, as the radio's callbacks reach the client there.
 */
public class StandInDjiCamera {

    public static final int DEVICE_ID = 0x44A1C0DE;
    public static final long PUSH_MS = 1000;

    public final BluetoothGattService service = new BluetoothGattService(DjiTransport.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(DjiTransport.NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    public final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(DjiTransport.WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);

    /** The camera's state. */
    public volatile boolean paired;
    public volatile boolean recording;
    public volatile int recordedSeconds;
    public volatile int mode = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt link;
    private BluetoothGattCallback client;
    private boolean notifying;
    private boolean subscribed;
    private byte[] rx = new byte[0];
    private int sequence = 0x400;
    private final Runnable push = this::pushStatus;

    public StandInDjiCamera() {
        notify.addDescriptor(new BluetoothGattDescriptor(DjiTransport.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
    }

    /** A link the client opened: the camera takes it (the GATT reports it connected) and hears it through the
     *  callback returned, which hands every event on to the client's callback. */
    public BluetoothGattCallback accept(BluetoothGatt gatt, BluetoothGattCallback clientCallback) {
        handler.post(() -> {
            drop();
            link = gatt;
            client = clientCallback;
            gatt.connect();
        });
        return new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) handler.post(() -> { if (link == g) drop(); });
                clientCallback.onConnectionStateChange(g, status, newState);
            }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { clientCallback.onMtuChanged(g, mtu, status); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { clientCallback.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (link == g && DjiTransport.CCCD_UUID.equals(d.getUuid())) notifying = true;
                clientCallback.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue() != null ? c.getValue().clone() : new byte[0];
                if (DjiTransport.WRITE_UUID.equals(c.getUuid())) handler.post(() -> { if (link == g) take(chunk); });
                clientCallback.onCharacteristicWrite(g, c, status);
            }
        };
    }

    private void drop() {
        handler.removeCallbacks(push);
        link = null;
        client = null;
        notifying = false;
        subscribed = false;
        paired = false;
        rx = new byte[0];
    }

    /** Joins the written chunks and answers each whole frame. */
    private void take(byte[] chunk) {
        byte[] buf = Arrays.copyOf(rx, rx.length + chunk.length);
        System.arraycopy(chunk, 0, buf, rx.length, chunk.length);
        while (buf.length >= 3) {
            if ((buf[0] & 0xFF) != 0xAA) { buf = new byte[0]; break; }
            int len = FrameCodec.readLength(buf, 0, buf.length);
            if (len < FrameCodec.MIN_LENGTH) { buf = new byte[0]; break; }
            if (buf.length < len) break;
            FrameCodec.Frame frame = FrameCodec.decode(Arrays.copyOf(buf, len));
            buf = Arrays.copyOfRange(buf, len, buf.length);
            if (frame != null) answer(frame);
        }
        rx = buf;
    }

    private void answer(FrameCodec.Frame frame) {
        if (frame.cmdSet == 0x00 && frame.cmdId == 0x19) {
            if (frame.needsResponse()) {
                // The client's acknowledgement of the camera's connection request.
                paired = true;
                return;
            }
            // The client's pairing request: accepted (result 0 after the camera's id), then the camera asks to connect.
            boolean ok = DjiPayloads.parseHeader(frame.payload) != null;
            reply(frame, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(DEVICE_ID).put((byte) (ok ? 0 : 1)).array());
            if (ok) send((byte) 0x00, (byte) 0x19, (byte) 0x02, sequence++,
                    DjiPayloads.buildPairingRequest(DEVICE_ID, new byte[0], 0, 0x02, 0));
        } else if (frame.cmdSet == 0x1D && frame.cmdId == 0x05 && !frame.needsResponse()) {
            reply(frame, new byte[]{0});
            subscribed = true;
            pushStatus();
        } else if (frame.cmdSet == 0x1D && frame.cmdId == 0x03 && !frame.needsResponse()) {
            int action = frame.payload.length > 4 ? frame.payload[4] & 0xFF : -1;
            boolean known = paired && (action == 0 || action == 1);
            reply(frame, new byte[]{(byte) (known ? 0 : 1)});
            if (known && recording != (action == 0)) {
                recording = action == 0;
                if (recording) recordedSeconds = 0;
            }
        }
    }

    /** The status push: byte 1 is 3 while recording, bytes 23..26 the recorded seconds, byte 37 the mode. */
    private void pushStatus() {
        handler.removeCallbacks(push);
        if (link == null || !subscribed) return;
        if (recording) recordedSeconds++;
        byte[] status = new byte[38];
        status[0] = 0x01;
        status[1] = (byte) (recording ? 0x03 : 0x01);
        ByteBuffer.wrap(status, 23, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(recordedSeconds);
        status[37] = (byte) mode;
        send((byte) 0x1D, (byte) 0x02, (byte) 0x00, sequence++, status);
        handler.postDelayed(push, PUSH_MS);
    }

    private void reply(FrameCodec.Frame request, byte[] payload) {
        send(request.cmdSet, request.cmdId, (byte) FrameCodec.TYPE_REPLY, request.messageId, payload);
    }

    /** One frame notified on FFF4, if the client switched its notifications on. */
    private void send(byte cmdSet, byte cmdId, byte type, int msgId, byte[] payload) {
        if (link == null || !notifying) return;
        notify.setValue(FrameCodec.encode(cmdSet, cmdId, type, msgId, payload));
        client.onCharacteristicChanged(link, notify);
    }
}
