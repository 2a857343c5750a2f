package com.renvaren.dmdplayground.devices;

/**
 * A pending diagnostic request, held until it is taken.
 *
 * Single-shot: {@link #takeRequest()} returns the stored request and clears it, so
 * one stored request runs exactly once.
 */
public final class DiagnosticRequest {

    /** Which scan a request asks for. */
    public enum RequestType {
        OBD_DETAIL,
        OBD_FULL,
        OBD_DTC,
        BMW,
        TENERE
    }

    /** A single stored request: what to run and (for OBD_DETAIL) with which device kind. */
    public static final class PendingRequest {
        public final RequestType type;
        /** OBD_DETAIL only: the device kind to scan, OBD when none was given. */
        public final DeviceRowOrder.DeviceKind mode;

        public PendingRequest(RequestType type, DeviceRowOrder.DeviceKind mode) {
            this.type = type;
            this.mode = mode;
        }
    }

    public PendingRequest request;

    /** Overwrite the held request. The first set flag wins; all flags false clears it. */
    public void setRequest(boolean obdDtcRequested, boolean obdDiagnosticRequested,
                           boolean obdDetailRequested, DeviceRowOrder.DeviceKind obdDetailMode,
                           boolean teneraDiagnosticRequested, boolean bmwDiagnosticRequested) {
        final PendingRequest next;
        if (obdDtcRequested) {
            // mode is null for every type except OBD_DETAIL.
            next = new PendingRequest(RequestType.OBD_DTC, null);
        } else if (obdDiagnosticRequested) {
            next = new PendingRequest(RequestType.OBD_FULL, null);
        } else if (obdDetailRequested) {
            // No kind given: fall back to OBD.
            next = new PendingRequest(RequestType.OBD_DETAIL,
                    obdDetailMode == null ? DeviceRowOrder.DeviceKind.OBD : obdDetailMode);
        } else if (teneraDiagnosticRequested) {
            next = new PendingRequest(RequestType.TENERE, null);
        } else if (bmwDiagnosticRequested) {
            next = new PendingRequest(RequestType.BMW, null);
        } else {
            next = null;
        }
        // Always overwrites, so a call with every flag false drops a request that has not been
        // taken yet.
        this.request = next;
    }

    /** True if a request is held and not yet taken. */
    public boolean hasRequest() {
        return request != null;
    }

    /** Consume the request: returns it and clears the slot so it can never run twice. */
    public PendingRequest takeRequest() {
        PendingRequest taken = request;
        // Cleared before returning, so a second takeRequest() returns null.
        request = null;
        return taken;
    }

    /** Drop any held request without running it. */
    public void clear() {
        request = null;
    }
}
