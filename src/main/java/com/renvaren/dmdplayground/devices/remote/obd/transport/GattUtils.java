package com.renvaren.dmdplayground.devices.remote.obd.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Endpoint selection and helpers for the BLE link.
 *
 *  A "GATT service" handed to {@link #pick} is a tree of plain
 *  {@link GattService} / {@link GattCharacteristic} records mirroring
 *  {@code BluetoothGattService} — the link converts the live GATT objects
 *  into these, and the choice happens here. */
public abstract class GattUtils {

    /** Which byte pipe a device speaks. */
    public enum Transport {
        /** Bluetooth Classic serial port profile. */
        SPP,
        /** BLE GATT. */
        GATT
    }

    /** Services passed over when searching for an unknown serial service. */
    public static final int[] SKIPPED_SERVICES = {0x1800, 0x1801, 0x180a, 0x180f, 0x1812,
            0x180d, 0x1805, 0x181c, 0xfe59};

    /** Serial services this code knows by name, in preference order:
     *  service, write characteristic, notify characteristic. */
    public static final String[][] KNOWN_SERVICES = {
        // One characteristic does both ways.
        {"e7810a71-73ae-499d-8c15-faa9aef0c3f2",
                "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f", "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"},
        // FFF0 family.
        {uuidFor16(0xFFF0), uuidFor16(0xFFF2), uuidFor16(0xFFF1)},
        // FFE0 family.
        {uuidFor16(0xFFE0), uuidFor16(0xFFE1), uuidFor16(0xFFE1)},
        // 18F0 family.
        {uuidFor16(0x18F0), uuidFor16(0x2AF1), uuidFor16(0x2AF0)},
        // Nordic UART: separate RX (write) and TX (notify).
        {"6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e"}
    };

    /**
     * Lowercased with Locale.ROOT so matching never depends on the device locale, and null becomes
     * "" so the uuid fields are never null. The lookups below use plain equals, so every UUID
     * compared against these fields must be lowercase too. uuidFor16 and the KNOWN_SERVICES
     * literals already are.
     */
    public static String normalize(String uuid) {
        return uuid == null ? "" : uuid.toLowerCase(Locale.ROOT);
    }

    /** The conventional 128-bit form of a 16-bit assigned number. */
    public static String uuidFor16(int shortId) {
        // Example: 0xFFE1 gives "0000ffe1-0000-1000-8000-00805f9b34fb". %04x prints lowercase hex,
        // which matches normalize.
        return String.format(Locale.ROOT, "0000%04x", shortId) + "-0000-1000-8000-00805f9b34fb";
    }

    /** A Bluetooth base UUID shortened to its 16-bit form, for logs. */
    public static String shortUuid(String uuid) {
        // Only the exact 36-character base form with a "0000" prefix is shortened, so
        // "0000fff1-0000-1000-8000-00805f9b34fb" logs as "FFF1". Anything else, null included, is
        // returned unchanged.
        if (uuid != null && uuid.length() == 36 && uuid.endsWith("-0000-1000-8000-00805f9b34fb")
                && uuid.startsWith("0000")) {
            return uuid.substring(4, 8).toUpperCase(Locale.ROOT);
        }
        return uuid;
    }

    /** Transport dial order from the transport hint.
     *
     *  1 and 2 pin one transport. Anything else tries both, GATT first
     *  when preferGatt is set. */
    public static Transport[] transportOrder(int hint, boolean preferGatt) {
        switch (hint) {
            case 1:  return new Transport[]{Transport.SPP};
            case 2:  return new Transport[]{Transport.GATT};
            default: return preferGatt
                    ? new Transport[]{Transport.GATT, Transport.SPP}
                    : new Transport[]{Transport.SPP, Transport.GATT};
        }
    }

    /**
     * Linear scan where the first match wins; returns null when absent. uuid must already be
     * lowercase, since service.uuid is normalized.
     */
    public static GattService findService(List<GattService> services, String uuid) {
        for (GattService service : services) {
            if (service.uuid.equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    public static GattCharacteristic findCharacteristic(GattService service, String uuid) {
        for (GattCharacteristic characteristic : service.characteristics) {
            if (characteristic.uuid.equals(uuid)) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Compares against the lowercase 128-bit form, so the argument must already be normalized.
     */
    public static boolean isSkipped(String uuid) {
        for (int shortId : SKIPPED_SERVICES) {
            if (uuidFor16(shortId).equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /** Picks the serial endpoints from a discovered service tree, or null if
     *  this device has none. Known families first; else the first service
     *  with a notify characteristic and a write characteristic, skipped
     *  services passed over. */
    public static Endpoints pick(List<GattService> services) {
        if (services == null) {
            return null;
        }
        // Rows are tried in table order, so an earlier family wins when a device exposes several.
        // A known service whose characteristics lack write or notify is passed over, not treated
        // as fatal.
        for (String[] known : KNOWN_SERVICES) {
            GattService service = findService(services, known[0]);
            if (service == null) {
                continue;
            }
            GattCharacteristic write = findCharacteristic(service, known[1]);
            GattCharacteristic notify = findCharacteristic(service, known[2]);
            if (write != null && notify != null && write.canWrite() && notify.canNotify()) {
                return new Endpoints(service.uuid, write.uuid, notify.uuid);
            }
        }
        // The fallback takes the first qualifying service in list order, so the result follows the
        // order in which the caller built the tree.
        for (GattService service : services) {
            if (isSkipped(service.uuid)) {
                continue;
            }
            // One characteristic both ways is preferred.
            for (GattCharacteristic characteristic : service.characteristics) {
                if (characteristic.canNotify() && characteristic.canWrite()) {
                    return new Endpoints(service.uuid, characteristic.uuid, characteristic.uuid);
                }
            }
            // These may end up as two different characteristics: the first that can write and the
            // first that can notify.
            GattCharacteristic write = null;
            GattCharacteristic notify = null;
            for (GattCharacteristic characteristic : service.characteristics) {
                if (write == null && characteristic.canWrite()) {
                    write = characteristic;
                }
                if (notify == null && characteristic.canNotify()) {
                    notify = characteristic;
                }
            }
            if (write != null && notify != null) {
                return new Endpoints(service.uuid, write.uuid, notify.uuid);
            }
        }
        return null;
    }

    /** ATT payload size for a negotiated MTU: 3 bytes of the MTU are ATT
     *  opcode + handle. Floored at the 20-byte default, capped at 512. */
    public static int mtuPayload(int mtu) {
        // Examples: an MTU of 247 gives 244, 23 gives 20, 600 gives 512, and 0 or a negative value
        // gives 20.
        return Math.max(20, Math.min(mtu - 3, 512));
    }

    /** Splits a write into chunks of at most chunkSize bytes. A chunk size
     *  below 1 falls back to 20. */
    public static List<byte[]> chunk(byte[] data, int offset, int length, int chunkSize) {
        // Example: a length of 50 with a chunk size of 20 gives chunks of 20, 20 and 10. A length
        // of 0 or less gives an empty list. offset + length must lie within data, or arraycopy
        // throws.
        int size = chunkSize < 1 ? 20 : chunkSize;
        List<byte[]> frames = new ArrayList<>();
        for (int written = 0; written < length; written += size) {
            int take = Math.min(size, length - written);
            byte[] frame = new byte[take];
            System.arraycopy(data, offset + written, frame, 0, take);
            frames.add(frame);
        }
        return frames;
    }

    /** Serial endpoints picked from a discovered service tree. */
    public static final class Endpoints {
        public final String serviceUuid;
        public final String writeUuid;
        public final String notifyUuid;

        public Endpoints(String serviceUuid, String writeUuid, String notifyUuid) {
            this.serviceUuid = serviceUuid;
            this.writeUuid = writeUuid;
            this.notifyUuid = notifyUuid;
        }

        @Override
        public String toString() {
            return "service " + shortUuid(serviceUuid)
                    + " write " + shortUuid(writeUuid)
                    + " notify " + shortUuid(notifyUuid);
        }
    }

    /** A characteristic within a discovered service. */
    public static final class GattCharacteristic {
        public final String uuid;
        public final int properties;

        /** @param properties the platform's characteristic property flags. */
        public GattCharacteristic(String uuid, int properties) {
            this.uuid = normalize(uuid);
            this.properties = properties;
        }

        /**
         * True for write with response or write without response; the link then picks the write
         * type from the same flags.
         */
        public boolean canWrite() {
            return (properties
                    & (android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
                        | android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
                        != 0;
        }

        /**
         * Indicate counts as well. The link then enables indications instead of notifications.
         */
        public boolean canNotify() {
            return (properties
                    & (android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE))
                        != 0;
        }
    }

    /** A discovered GATT service. */
    public static final class GattService {
        public final String uuid;
        public final List<GattCharacteristic> characteristics;

        public GattService(String uuid, List<GattCharacteristic> characteristics) {
            this.uuid = normalize(uuid);
            this.characteristics = characteristics;
        }
    }
}
