/*
 * Holds a request id and a float degree, with two constructors: one sets only the id, the other
 * sets both.
 */
package com.melsatra.fmg.response;

public final class FmgGetVerticalTrimDegreeResp {

    /** 请求id */
    private long requestID;
    /** 设备垂起校准角度 */
    private float degree;

    /**
     * degree stays at the float default 0.0 after this constructor until setDegree is called.
     */
    public FmgGetVerticalTrimDegreeResp(long requestID) {
        this.requestID = requestID;
    }

    /** 设备垂起校准角度 */
    public final float getDegree() {
        return degree;
    }

    /** 请求id */
    public final long getRequestID() {
        return requestID;
    }

    /** 设备垂起校准角度 */
    public final void setDegree(float degree) {
        this.degree = degree;
    }

    /** 请求id */
    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public FmgGetVerticalTrimDegreeResp(long requestID, float degree) {
        this.requestID = requestID;
        this.degree = degree;
    }

}
