/*
 * Three priority levels, which InsHandlerThread maps to thread priorities 1, 5 and 10.
 */
package com.cyvenor.basethread;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum InsHandlerThreadPriority {
    MIN_PRIORITY,
    NORM_PRIORITY,
    MAX_PRIORITY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
