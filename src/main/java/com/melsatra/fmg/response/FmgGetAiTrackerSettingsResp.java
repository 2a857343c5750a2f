/*
 * Couples a request id with one FmgAiTrackerSettingsParams object; the constructor sets both and
 * the setters replace either one. The getter hands back the very object that was passed in or last
 * set, and a null passed in comes back as null.
 */
package com.melsatra.fmg.response;

import com.melsatra.fmg.response.model.FmgAiTrackerSettingsParams;

public final class FmgGetAiTrackerSettingsResp {

    private long requestID;
    private FmgAiTrackerSettingsParams aiTrackerSettingsParams;

    public FmgGetAiTrackerSettingsResp(long requestID,
            FmgAiTrackerSettingsParams aiTrackerSettingsParams) {
        this.requestID = requestID;
        this.aiTrackerSettingsParams = aiTrackerSettingsParams;
    }

    public final FmgAiTrackerSettingsParams getAiTrackerSettingsParams() {
        return this.aiTrackerSettingsParams;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setAiTrackerSettingsParams(FmgAiTrackerSettingsParams aiTrackerSettingsParams) {
        this.aiTrackerSettingsParams = aiTrackerSettingsParams;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
