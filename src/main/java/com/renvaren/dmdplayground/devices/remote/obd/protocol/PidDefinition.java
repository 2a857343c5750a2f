package com.renvaren.dmdplayground.devices.remote.obd.protocol;

/**
 * One PID to poll, paired with its mode, response length,
 * value decoder, and update cadence.
 *
 * <p>Mode {@code 0x22} uses a 16-bit PID, mode {@code 0x100} a raw
 * CAN ID, other modes an 8-bit PID. Use {@link #getCommandHex()}
 * to get the request command.</p>
 */
public final class PidDefinition {

    /**
     * How often to poll each PID.
     */
    public enum PollRate { FAST, MEDIUM, SLOW }

    /** OBD mode this PID lives under. */
    public final int mode;

    /** 16-bit PID for mode 0x22, 8-bit PID for other modes, CAN ID for mode 0x100. */
    public final int pid;

    /** Identifier key. */
    public final String key;

    /** Human-friendly label. */
    public final String label;

    /** Category name. */
    public final String category;

    /** Unit string shown next to the value (empty when unitless). */
    public final String unit;

    /** Number of data bytes expected in the reply. */
    public final int length;

    /** Converts the raw int[] reply to a float. */
    public final ValueDecoder decoder;

    /** Lower bound of the value range. */
    public final float minValue;

    /** Upper bound of the value range. */
    public final float maxValue;

    /** Polling cadence. */
    public final PollRate updateRate;

    /**
     * Manufacturer tag, or {@code null}.
     */
    public final String make;

    /**
     * Optional CAN header override (e.g. {@code "7E0"}).
     * {@code null} means use the default header.
     */
    public final String header;

    /** Cached result of {@link #getCommandHex()}. */
    public String cachedName;

    /**
     * Decodes the {@code int[]} reply into a single {@code float}.
     * Implementations are per-PID and live in {@link VehicleProfiles}.
     */
    public interface ValueDecoder {
        /**
         * @param data the raw payload bytes (length matches {@link PidDefinition#length})
         * @return the decoded value
         */
        float decode(int[] data);
    }

    /**
     * Full constructor with a CAN header override.
     */
    public PidDefinition(int mode, int pid, String key, String label,
                         String category, String unit, int length,
                         ValueDecoder decoder, float minValue, float maxValue,
                         PollRate updateRate, String make, String header) {
        // No checks are made here. The decoder must only index bytes below length, because
        // decodeResponse hands it exactly length bytes.
        this.mode = mode;
        this.pid = pid;
        this.key = key;
        this.label = label;
        this.category = category;
        this.unit = unit;
        this.length = length;
        this.decoder = decoder;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.updateRate = updateRate;
        this.make = make;
        this.header = header;
    }

    /**
     * 12-arg constructor — same as the full ctor but with a {@code null}
     * header so the default header is used.
     */
    public PidDefinition(int mode, int pid, String key, String label,
                         String category, String unit, int length,
                         ValueDecoder decoder, float minValue, float maxValue,
                         PollRate updateRate, String make) {
        this(mode, pid, key, label, category, unit, length, decoder,
                minValue, maxValue, updateRate, make, null);
    }

    /**
     * 11-arg constructor for untagged PIDs (make and header are {@code null}).
     */
    public PidDefinition(int mode, int pid, String key, String label,
                         String category, String unit, int length,
                         ValueDecoder decoder, float minValue, float maxValue,
                         PollRate updateRate) {
        this(mode, pid, key, label, category, unit, length, decoder,
                minValue, maxValue, updateRate, null, null);
    }

    /**
     * Returns the request command as uppercase hex:
     * {@code mode (2 hex) + pid (4 hex for 0x22, 2 hex otherwise)},
     * or {@code "CAN" + 3 hex} for mode 0x100.
     *
     * <p>Examples:</p>
     * <ul>
     *   <li>{@code mode=0x22, pid=0x8710} → {@code "228710"}</li>
     *   <li>{@code mode=0x01, pid=0x0D}   → {@code "010D"}</li>
     * </ul>
     *
     * <p>The result is cached.</p>
     *
     * @return the request command as a hex string
     */
    public String getCommandHex() {
        // Every input to the format is final, so the cached string never goes stale.
        if (cachedName != null) return cachedName;
        // For Mode 0x100 the "pid" is a CAN ID, formatted as "CANxxx"
        if (isCanPid()) {
            // The ID is masked to 11 bits; for example, 0x129 gives "CAN129", and any bits above
            // 0x7FF are dropped.
            return cachedName = String.format("CAN%03X", pid & 0x7FF);
        }
        // For example, mode 0x22 with pid 0x2102 gives "222102". Bits above 16 (UDS) or 8 (other
        // modes) are dropped.
        return cachedName = isUdsMode()
                ? String.format("%02X%04X", mode, pid & 0xFFFF)   // 22 7700
                : String.format("%02X%02X", mode, pid & 0xFF);    // 01 0D
    }

    /** True when this PID targets a raw CAN ID (mode 0x100). */
    public boolean isCanPid() {
        // 0x100 does not fit in a mode byte, so it cannot collide with a real mode.
        return mode == 0x100;
    }

    /** True for a service-$01 (current data) PID. */
    public boolean isService01() {
        return mode == 0x01;
    }

    /** True for UDS service 0x22 (Read Data by Identifier). */
    public boolean isUdsMode() {
        return mode == 0x22;
    }

    /** Mode byte of the ECU's positive reply (request mode + 0x40). */
    public int getResponseMode() {
        // For example, 0x22 gives 0x62, 0x01 gives 0x41, and 0x09 gives 0x49.
        return mode + 0x40;
    }

    /**
     * Returns the request command in lowercase hex.
     *
     * @return e.g. {@code "228710"} or {@code "010c"} or {@code "can7e0"}
     */
    public String getLowercaseCommand() {
        // This uses the same masks as getCommandHex but is not cached.
        if (isCanPid()) {
            return String.format("can%03x", pid & 0x7FF);
        }
        return isUdsMode()
                ? String.format("%02x%04x", mode, pid & 0xFFFF)
                : String.format("%02x%02x", mode, pid & 0xFF);
    }
}
