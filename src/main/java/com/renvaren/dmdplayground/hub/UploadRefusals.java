package com.renvaren.dmdplayground.hub;

/** Which hub answers refuse an upload for good, so that it leaves its queue instead of being retried. */
public final class UploadRefusals {
    private UploadRefusals() { }

    /**
     * A 4xx answer refuses the upload for good, except 401 (the session is renewed and the upload
     * tried again), 408 (timeout) and 429 (rate limit); 5xx and anything else may work later.
     */
    public static boolean isPermanentRefusal(int httpCode) {
        return httpCode >= 400 && httpCode < 500 && httpCode != 401 && httpCode != 408 && httpCode != 429;
    }
}
