package com.cyvenor.basethread;

import unnamed.EnumEntriesFactory;
import unnamed.EnumEntryList;

/**
 * InsHandlerThread maps these to thread priorities 1, 5 and 10.
 */
public enum InsHandlerThreadPriority {
    MIN_PRIORITY,
    NORM_PRIORITY,
    MAX_PRIORITY;

    private static final EnumEntryList $ENTRIES = EnumEntriesFactory.create(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
