/*
 * Pairs a request id with one FmgSettingsParams object, both set by the constructor and
 * replaceable through setters. The params are held by reference and returned as they are,
 * including a null.
 */
package com.melsatra.fmg.response;

import com.melsatra.fmg.response.model.FmgSettingsParams;

public final class FmgGetSettingsResp {
    private long requestID;
    private FmgSettingsParams settingsParams;

    public FmgGetSettingsResp(long requestID,
            FmgSettingsParams settingsParams) {
        this.requestID = requestID;
        this.settingsParams = settingsParams;
    }

    public final long getRequestID() {
        return this.requestID;
    }

    public final FmgSettingsParams getSettingsParams() {
        return this.settingsParams;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public final void setSettingsParams(FmgSettingsParams settingsParams) {
        this.settingsParams = settingsParams;
    }
}
