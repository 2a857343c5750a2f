/*
 * Holds a request id and three float values, yaw, patch and roll; the constructor sets only the
 * id, so each float reads 0.0 until its setter runs.
 */
package com.melsatra.fmg.response;

public final class FmgGetRunControlResp {

    private long requestID;
    private float yaw;
    private float patch;
    private float roll;

    public FmgGetRunControlResp(long requestID){
        this.requestID = requestID;
    }

    public final float getPatch() {
        return patch;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final float getRoll() {
        return roll;
    }

    public final float getYaw() {
        return yaw;
    }

    public final void setPatch(float patch) {
        this.patch = patch;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public final void setRoll(float roll) {
        this.roll = roll;
    }

    public final void setYaw(float yaw) {
        this.yaw = yaw;
    }

    @Override
    public String toString() {
        // Prints in the order requestID, yaw, patch, roll; for example, id 3 with only yaw set to
        // 1.5 prints requestID=3, yaw=1.5, patch=0.0, roll=0.0.
        return "FmgGetRunControlResp{" +
                "requestID=" + requestID +
                ", yaw=" + yaw +
                ", patch=" + patch +
                ", roll=" + roll +
                '}';
    }
}
