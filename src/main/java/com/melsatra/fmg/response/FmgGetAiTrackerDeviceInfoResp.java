/*
 * Bundles a request id with three strings and a list of integer model versions, all filled in by
 * the single constructor and each replaceable through its own setter. None of the fields is
 * checked, so nulls pass straight through to the getters and to toString.
 */
package com.melsatra.fmg.response;

import java.util.List;

public final class FmgGetAiTrackerDeviceInfoResp {

    private long requestID;
    private String sn;
    private String type;
    private String kernelVersion;
    private List<Integer> modelVersionList;

    public FmgGetAiTrackerDeviceInfoResp(long requestID, String sn, String type,
            String kernelVersion, List<Integer> modelVersionList) {
        this.requestID = requestID;
        this.sn = sn;
        this.type = type;
        this.kernelVersion = kernelVersion;
        // The list reference is stored as given, not copied, so later changes by the caller show
        // through getModelVersionList.
        this.modelVersionList = modelVersionList;
    }

    public final String getKernelVersion() {
        return this.kernelVersion;
    }

    public final List<Integer> getModelVersionList() {
        return this.modelVersionList;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final String getSn() {
        return this.sn;
    }

    public final String getType() {
        return this.type;
    }

    public final void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public final void setModelVersionList(List<Integer> modelVersionList) {
        this.modelVersionList = modelVersionList;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public final void setSn(String sn) {
        this.sn = sn;
    }

    public final void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // requestID is left out of this string, and null fields print as the text null; for
        // example, a null type gives type='null'.
        return "FmgGetAiTrackerDeviceInfoResp{sn='" + sn + '\'' + ", type='" + type + '\''
                + ", kernelVersion='" + kernelVersion + '\'' + ", modelVersionList="
                + modelVersionList + '}';
    }
}
