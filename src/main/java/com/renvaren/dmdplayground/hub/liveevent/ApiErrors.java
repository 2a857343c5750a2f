package com.renvaren.dmdplayground.hub.liveevent;

import java.util.UUID;

/**
 * Error classification and request ids for API calls.
 * Pure Java so the error mapping is unit-testable without Android.
 */
public abstract class ApiErrors {
    /** A fresh random request id. */
    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Stable error kind from a server error kind and HTTP status.
     * Returned kinds: transport | invalid | too_fast | cap | storage | closed | other.
     */
    public static String classifyError(String kind, int status) {
        if (kind == null) kind = "";
        // A known server kind wins over the status.
        switch (kind) {
            case "transport":     return "transport";
            case "image_invalid": return "invalid";
            case "rate_limited":
            case "too_fast":      return "too_fast";
            case "photos_cap":    return "cap";
            case "storage":       return "storage";
            case "window_closed": return "closed";
            default: break;
        }
        // 413 and 5xx map only when no kind was given, so an unknown kind with 503 gives "other";
        // 0 and 429 map whatever the kind.
        if (status == 0) return "transport";
        if (status == 413 && kind.isEmpty()) return "invalid";
        if (status == 429) return "too_fast";
        if (status >= 500 && kind.isEmpty()) return "storage";
        return "other";
    }

    /** Worth a retry only for transient failures. */
    public static boolean isRetryable(String kind) {
        // Expects a kind returned by classifyError.
        return "transport".equals(kind) || "too_fast".equals(kind) || "storage".equals(kind);
    }
}
