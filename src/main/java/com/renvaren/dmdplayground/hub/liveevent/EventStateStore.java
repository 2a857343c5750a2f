package com.renvaren.dmdplayground.hub.liveevent;

/** The rider's answers to an event's public-page question, as the event poll and the rider give them. */
public final class EventStateStore {

    private EventStateStore() {}

    /**
     * The answered version of the public-page question: the server's public_v, or, when it sent
     * none (-1), the older plain public_ok flag as version 1 (yes) or 0 (no answer).
     */
    public static int normalizeLevel(int publicVersion, boolean publicOk) {
        if (publicVersion >= 0) return publicVersion;
        return publicOk ? 1 : 0;
    }
}
