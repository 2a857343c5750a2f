package com.renvaren.dmdplayground.intake.convert;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

/** Outcome of a conversion: a parsed {@link GpxFile} or the reason it failed. */
public final class ConvertResult {

    /** Why a conversion produced no GPX. */
    public enum FailureReason { EMPTY, NETWORK_LINK_ONLY, MALFORMED }

    public final GpxFile gpx;              // parsed route, or null on failure
    public final FailureReason failure;    // set when gpx is null

    /**
     * Nothing checks that exactly one of gpx and failure is set; isSuccess() looks only at gpx.
     */
    public ConvertResult(GpxFile gpx, FailureReason failure) {
        this.gpx = gpx;
        this.failure = failure;
    }

    public static ConvertResult success(GpxFile gpx) {
        return new ConvertResult(gpx, null);
    }

    public static ConvertResult failure(FailureReason failure) {
        return new ConvertResult(null, failure);
    }

    /**
     * A result built with both values null counts as a failure whose reason is null.
     */
    public boolean isSuccess() {
        return gpx != null;
    }
}
