/*
 * Lets one request run at a time and each key through at most once, since nothing in this class
 * removes seen keys. Returns the next attempt time 3 s ahead, or -1 on refusal; retryAfter grants
 * five retries, then clears active on the sixth call.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.HashSet;
import java.util.Set;

public final class RequestThrottle {

    private static final int MAX_ATTEMPTS = 5;
    private static final long RETRY_DELAY_MS = 3000L;

    public final Set<String> seenKeys = new HashSet<>();
    public boolean active;
    public int attempts;

    public long tryAcquire(String key, long now) {
        if (now <= 0 || key == null) {
            return -1L;
        }
        if (active) {
            return -1L;
        }
        if (!seenKeys.add(key)) {
            return -1L;
        }
        active = true;
        attempts = 0;
        return now + RETRY_DELAY_MS;
    }

    public long retryAfter(long now) {
        if (now <= 0 || attempts >= MAX_ATTEMPTS) {
            active = false;
            return -1L;
        }
        attempts++;
        return now + RETRY_DELAY_MS;
    }
}
