/*
 * Holds a request id and an array of doubles; the constructor sets only the id, so the array is
 * null until setEuler supplies one.
 */
package com.melsatra.fmg.response;

import java.util.Arrays;

public final class FmgGetMidCalResp {
    /** 请求id */
    private long requestID;
    /**
     * 欧拉角
     */
    private double[] euler;

    public FmgGetMidCalResp(long requestID) {
        this.requestID = requestID;
    }

    /**
     * 欧拉角
     */
    public final double[] getEuler() {
        return euler;
    }

    /** 请求id */
    public final long getRequestID() {
        return requestID;
    }

    /**
     * 欧拉角
     */
    public final void setEuler(double[] euler) {
        // The array is kept by reference, not copied, so the caller and getEuler share the same
        // elements.
        this.euler = euler;
    }

    /** 请求id */
    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    @Override
    public String toString() {
        return "FmgGetMidCalResp{" +
                "requestID=" + requestID +
                ", euler=" + Arrays.toString(euler)+
                '}';
    }
}
