package com.renvaren.dmdplayground.devices.remote.obd;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;

/**
 * Immutable snapshot of a reading for a single OBD-II PID.
 *
 * <p>Carries both the resolved physical value and the raw byte payload. Freshness is expressed
 * via {@link #timestamp} and {@link #status}.
 */
public final class ObdReading {

    /** PID this reading was fetched for. */
    public final PidDefinition protocol;

    /** Resolved physical value (temperature, RPM, percent, etc.). */
    public final float value;

    /** Raw data bytes from the ECU response. */
    public final int[] rawValues;

    /** System.currentTimeMillis() at parse time. Compare with {@link #isFresh} for staleness. */
    public final long timestamp;

    /**
     * isValid() and isFresh() both require OK, so any other status makes the reading unusable
     * regardless of value.
     */
    public final ObdResponseParser.ResponseStatus status;

    public ObdReading(PidDefinition pid, float value, int[] rawValues,
                      long ts, ObdResponseParser.ResponseStatus status) {
        this.protocol  = pid;
        this.value     = value;
        // The array is stored as given, not copied, and is null for empty() readings.
        this.rawValues = rawValues;
        this.timestamp = ts;
        this.status    = status;
    }

    /** Build a placeholder with NaN value and NO_DATA status. */
    public static ObdReading empty(PidDefinition pid) {
        // Timestamp 0 marks "never sampled". NO_DATA already makes isFresh() false.
        return new ObdReading(pid, Float.NaN, null, 0L, ObdResponseParser.ResponseStatus.NO_DATA);
    }

    /** True if the read succeeded and the value is not NaN. */
    public boolean isValid() {
        return status == ObdResponseParser.ResponseStatus.OK
               && !Float.isNaN(value);
    }

    /** True if the reading was OK AND sampled within {@code maxAgeMs} of now. */
    public boolean isFresh(long maxAgeMs) {
        if (status != ObdResponseParser.ResponseStatus.OK) return false;
        // The bound is inclusive. Sampled 1000 ms ago with maxAgeMs 1000 counts as fresh. NaN
        // values are not checked here.
        return (System.currentTimeMillis() - timestamp) <= maxAgeMs;
    }
}
