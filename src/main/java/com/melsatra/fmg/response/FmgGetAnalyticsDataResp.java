/*
 * Holds a request id, a general analytics params object and an optional BLE analytics params
 * object. The other two constructors delegate to the three-argument one, which alone assigns the
 * fields at construction; they differ only in whether the BLE params come out null. Each field can
 * later be replaced through its setter.
 */
package com.melsatra.fmg.response;

import com.melsatra.fmg.response.model.FmgAnalyticsParams;
import com.melsatra.fmg.response.model.FmgBleAnalyticsParams;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FmgGetAnalyticsDataResp {
    private long requestID;
    private FmgAnalyticsParams fmgAnalyticsParams;
    private FmgBleAnalyticsParams fmgBleAnalyticsParams;

    // Default-argument constructor: bit 4 of the mask leaves the BLE params unset
    public FmgGetAnalyticsDataResp(long requestID,
            FmgAnalyticsParams fmgAnalyticsParams,
            FmgBleAnalyticsParams fmgBleAnalyticsParams, int mask,
            DefaultConstructorMarker marker) {
        // Only the 4 bit of mask is tested: mask 4 or 5 gives null BLE params, mask 0 or 1 keeps
        // the passed value, and all other bits are ignored.
        this(requestID, fmgAnalyticsParams,
                (mask & 4) != 0 ? null : fmgBleAnalyticsParams);
    }

    // The same with no BLE params, as Kotlin callers write it
    public FmgGetAnalyticsDataResp(long requestID, FmgAnalyticsParams fmgAnalyticsParams) {
        this(requestID, fmgAnalyticsParams, null);
    }

    public FmgGetAnalyticsDataResp(long requestID,
            FmgAnalyticsParams fmgAnalyticsParams,
            FmgBleAnalyticsParams fmgBleAnalyticsParams) {
        this.requestID = requestID;
        this.fmgAnalyticsParams = fmgAnalyticsParams;
        this.fmgBleAnalyticsParams = fmgBleAnalyticsParams;
    }

    public final FmgAnalyticsParams getFmgAnalyticsParams() {
        return this.fmgAnalyticsParams;
    }

    public final FmgBleAnalyticsParams getFmgBleAnalyticsParams() {
        // Null after the two-argument constructor or after a mask with the 4 bit set, until
        // setFmgBleAnalyticsParams stores a value.
        return this.fmgBleAnalyticsParams;
    }

    public final long getRequestID() {
        return this.requestID;
    }

    public final void setFmgAnalyticsParams(FmgAnalyticsParams fmgAnalyticsParams) {
        this.fmgAnalyticsParams = fmgAnalyticsParams;
    }

    public final void setFmgBleAnalyticsParams(FmgBleAnalyticsParams fmgBleAnalyticsParams) {
        this.fmgBleAnalyticsParams = fmgBleAnalyticsParams;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

}
