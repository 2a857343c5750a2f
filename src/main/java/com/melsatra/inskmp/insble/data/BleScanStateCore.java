/*
 * Two BLE scan states, each carrying an integer code (-1 for idle, 1 for scanning), with a cached
 * list of entries returned by getEntries.
 */
package com.melsatra.inskmp.insble.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BleScanStateCore {
    STATE_IDLE(-1),
    STATE_SCANNING(1);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int code;

    BleScanStateCore(int code) {
        this.code = code;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final int getCode() {
        return this.code;
    }
}
