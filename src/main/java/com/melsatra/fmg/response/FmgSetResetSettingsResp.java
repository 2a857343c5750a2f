/*
 * Pairs a request id with an FmgResetSettingsParams object, both required by the only constructor
 * and each replaceable through its setter. The params reference is stored and returned as given,
 * so a null passed in comes back as null.
 */
package com.melsatra.fmg.response;

import com.melsatra.fmg.response.model.FmgResetSettingsParams;

public final class FmgSetResetSettingsResp {
    private long requestID;
    private FmgResetSettingsParams resetSettingsParams;

    public FmgSetResetSettingsResp(long requestID,
            FmgResetSettingsParams resetSettingsParams) {
        this.requestID = requestID;
        this.resetSettingsParams = resetSettingsParams;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final FmgResetSettingsParams getResetSettingsParams() {
        return resetSettingsParams;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public final void setResetSettingsParams(FmgResetSettingsParams resetSettingsParams) {
        this.resetSettingsParams = resetSettingsParams;
    }
}
